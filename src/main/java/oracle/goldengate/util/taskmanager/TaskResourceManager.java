/*
 * Grows and shrinks the core thread count of a TaskExecutor one thread at a time, using queued
 * work and measured CPU usage, and counts each decision for the report built by getStats.
 * monitorResources refreshes usage and may add one core thread. shrinkPool may remove one, moving
 * back toward the size captured at construction. The two share lastCoreIncrease and usageHWM: each
 * expansion restarts the keep-alive clock, and each resize records current usage as the mark that
 * the next expansion must exceed.
 */
package oracle.goldengate.util.taskmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskResourceManager {

	private TaskExecutor exec;

	private static final Logger logger = LoggerFactory.getLogger(TaskResourceManager.class);

	/**
	 * Replaced by the constructor argument and multiplied by the processor count to set the CPU
	 * ceiling for expansion.
	 */
	private double ratioLimit = 0.9;
	/**
	 * Baseline core size taken at construction; shrinkPool only removes threads while the core is
	 * above this, so it never goes lower.
	 */
	private int coreSize;
	/**
	 * Starts at construction time, so no contraction happens within the first keepAliveMs.
	 */
	private long lastCoreIncrease = 0;
	/**
	 * Starts at 0, so the first expansion needs only usage above zero.
	 */
	private double usageHWM = 0;
	private boolean enableDynamicManagement = false;
	private long keepAliveMs;
	
	// stats
	private int timesPoolExpanded = 0;
	private int timesPoolContracted = 0;
	private int skipInsufficientLoad = 0;
	private int skipAtMaxRatio = 0;
	private int skipAtMaxSize = 0;
	/**
	 * Recomputed on each shrinkPool call while management is enabled, so it holds the last
	 * computed value.
	 */
	private int excessThreads = 0;

	/**
	 * Constructor
	 *
	 * @param exec The TaskExecutor
	 * @param enableDynamicManagement Flag to control DPM
	 * @param keepAliveSec Number of seconds after the last expansion before the core size is shrunk back towards the original number
	 * @param ratioLimit The maximum amount of CPU that this Process will allow DPM to use (as a fraction of all cpus)
	 */
	protected TaskResourceManager(TaskExecutor exec, boolean enableDynamicManagement, long keepAliveSec, double ratioLimit) {
		this.exec = exec;
		this.coreSize = exec.getCorePoolSize();
		this.lastCoreIncrease = System.currentTimeMillis();
		this.enableDynamicManagement = enableDynamicManagement;
		// For example, 30 seconds gives 30000 ms.
		this.keepAliveMs = keepAliveSec * 1000;
		this.ratioLimit = ratioLimit;
		logger.info("Task Resource Manager Initialized, using a ratio limit of " + ratioLimit);
		logger.info("Task Resource Manager " + (enableDynamicManagement ? "is" : "is not") + " using dynamic pool management");
	}

	protected void monitorResources() {
		// Usage is refreshed even when dynamic management is off, so getTotalCPUUsage stays
		// current.
		exec.measureUsage();
		// Expand only when work is waiting, every pool thread is active, and the pool has not
		// grown past its core size.
		if (enableDynamicManagement && exec.getQueueDepth() != 0 && exec.getActiveCount() >= exec.getPoolSize() && exec.getCorePoolSize() >= exec.getPoolSize()) {
			// For example, 8 processors with a ratio of 0.9 give a ceiling of 7.2.
			double cpuLimit = Runtime.getRuntime().availableProcessors() * ratioLimit;
			if (exec.getTotalCPUUsage() < cpuLimit) {
				final int oldCore = exec.getCorePoolSize();
				if (oldCore < exec.getMaximumPoolSize()) {
					// A thread is added only if usage rose since the last resize. For example, a
					// mark of 3.1 with usage of 3.0 skips expansion and counts
					// skipInsufficientLoad.
					if (exec.getTotalCPUUsage() > usageHWM) {
						exec.setCorePoolSize(oldCore + 1);
						logger.info("Task Pool is being expanded to " + (oldCore + 1));
						lastCoreIncrease = System.currentTimeMillis();
						usageHWM = exec.getTotalCPUUsage();
						timesPoolExpanded++;
					} else {
						if (logger.isDebugEnabled())
							logger.info("Insufficient load to expand pool, total CPU usage is "+TaskUtilities.format(exec.getTotalCPUUsage()*100.0,2)+"%, High Water Mark CPU usage is "+TaskUtilities.format(usageHWM*100.0,2)+"%");
						skipInsufficientLoad++;
					}
				} else {
					logger.info("Task Resource Pool Size is at maximum, cannot expand");
					skipAtMaxSize++;
				}
			} else {
				if (logger.isInfoEnabled())
					logger.info("Task Resource Pool cannot be expanded, at Maximum ratio, total CPU usage is "+TaskUtilities.format(exec.getTotalCPUUsage()*100.0,2)+"%, High Water Mark CPU usage is "+TaskUtilities.format(cpuLimit*100.0,2)+"%");
				// at max ratio
				skipAtMaxRatio++;
			}

		}
	}

	protected void shrinkPool() {
		
		if (!enableDynamicManagement) {
			return;
		}
		
		// For example, a core of 12 over a baseline of 10 gives 2.
		excessThreads = exec.getCorePoolSize() - coreSize;
		// Shrink only when some thread is idle and the keep-alive period has passed since the last
		// expansion.
		if (excessThreads > 0 && exec.getActiveCount() < exec.getPoolSize() &&
				System.currentTimeMillis() - lastCoreIncrease > keepAliveMs) {
			int newSize = exec.getCorePoolSize() - 1;
			exec.setCorePoolSize(newSize);
			logger.info("Task Resource Manager is resizing the pool to " + newSize + " threads");
			// Resetting the mark to current usage means a later expansion needs usage above
			// today's level.
			usageHWM = exec.getTotalCPUUsage();
			timesPoolContracted++;
			
		}
	}
	
	public boolean isEnableDynamicManagement() {
		return enableDynamicManagement;
	}

	public void setEnableDynamicManagement(boolean enableDynamicManagement) {
		// A repeated value returns early, so nothing is logged.
		if (this.enableDynamicManagement == enableDynamicManagement) {
			return;
		}
		logger.info("Task Resource Manager "+(enableDynamicManagement?"is":"is not")+" using dynamic management");
		this.enableDynamicManagement = enableDynamicManagement;
	}

	public double getRatioLimit() {
		return ratioLimit;
	}

	/**
	 * Not range-checked; the new value takes effect on the next monitorResources call.
	 */
	public void setRatioLimit(double ratioLimit) {
		this.ratioLimit = ratioLimit;
	}

	public long getLastCoreIncrease() {
		return lastCoreIncrease;
	}

	public double getUsageHWM() {
		return usageHWM;
	}

	public int getTimesPoolExpanded() {
		return timesPoolExpanded;
	}

	public int getTimesPoolContracted() {
		return timesPoolContracted;
	}

	public int getSkipInsufficientLoad() {
		return skipInsufficientLoad;
	}

	public int getSkipAtMaxRatio() {
		return skipAtMaxRatio;
	}

	public int getSkipAtMaxSize() {
		return skipAtMaxSize;
	}

	public int getExcessThreadCount() {
		return excessThreads;
	}

	public String getStats() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nTask Resource Monitor Statistics");
		sb.append("\n\tTotal Times Pool Expanded ..................: "+TaskUtilities.format(timesPoolExpanded));
		sb.append("\n\tTotal Times Pool Contracted ................: "+TaskUtilities.format(timesPoolContracted));
		sb.append("\n\tCore Pool Size .............................: "+TaskUtilities.format(coreSize));
		sb.append("\n\tCPU Usage Ratio Limit ......................: "+TaskUtilities.format(ratioLimit,2));
		sb.append("\n\tCPU Usage HWM ..............................: "+TaskUtilities.format(usageHWM*100.0,2)+"%");
		sb.append("\n\tTime Pool Not Expanded Due to Load .........: "+TaskUtilities.format(skipInsufficientLoad));
		sb.append("\n\tTime Pool Not Expanded Due to Max Ratio ....: "+TaskUtilities.format(skipAtMaxRatio));
		sb.append("\n\tTime Pool Not Expanded Due to Max Pool Size : "+TaskUtilities.format(skipAtMaxSize));
		// Shows the construction time if the pool has never expanded.
		sb.append("\n\tTime of Last Core Increace .................: "+TaskUtilities.formatTimeStamp(lastCoreIncrease));
		return sb.toString();
	}
}
