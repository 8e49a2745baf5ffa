/*
 * Builds a thread-pool task scheduler from system properties, then wraps callables in tasks and
 * hands them either to the pool executor or to a daemon Timer for delayed or repeating runs. init
 * reads the properties and corrects pool sizes and the shutdown wait. It then creates the bounded
 * work queue, executor, timer, resource manager and statistics, each taking the objects made
 * before it. scheduleTask wraps each task in a TaskPoolRunnable, records queue depth and executes
 * it; cancel either removes a queued runnable from the shared work queue or interrupts the running
 * thread. With dynamic management on, a monitor thread periodically calls monitorUsage and
 * checkForOverdueTasks, and shutdown sets a flag that makes later scheduleTask calls throw.
 */
package oracle.goldengate.util.taskmanager;

import java.util.Date;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class for scheduling {@link Callable}s as {@link Task}s for
 * execution by the Task Manager.
 * 
 * In addition to scheduling tasks, the Task Manager supports:<br>
 * 
 * <pre>
 *  Gathering statistics for executed tasks, such as queue time, elapsed time, 
 *      waits and blocks
 *  Monitoring Task execution for tasks exceeding designated maximum execution 
 *      times (controlled through taskmanager.maxtasktime), completion 
 *      codes (returned or thrown exception) and active thread task 
 *      execution times
 *  Dynamically adjusting the number of threads available 
 *      (corePoolSize to maxPoolSize) gathering data on resource usage.
 *  All Task Manager properties are parsed and validated during initialization.
 *  </pre>
 * 
 */

public class TaskManagerImpl implements TaskManager
{
	private static final Logger logger = LoggerFactory.getLogger(TaskManagerImpl.class);
	private TaskExecutor executor;
	private TaskExecutorStatistics stats;
	private TaskResourceManager trm;
	private TaskMonitorThread monThread;
	/**
	 * The executor is given this same queue, so scheduleTask can sample its depth and removeTask
	 * can pull cancelled runnables out of it.
	 */
	private BlockingQueue <Runnable> workQueue ;
	/**
	 * Carries every scheduleFutureTask variant; it is cancelled first on shutdown.
	 */
	private Timer timer;

	/**
	 * The values in these initialisers are only defaults; init replaces each with its system
	 * property when one is set and parses.
	 */
	private int maxPoolSize = 10;
	private int maxQueueSize = 1000;
	private int corePoolSize = 5;
	private int shutdownWaitSec = 10;
	private long keepAliveSec = 30;
	/**
	 * Milliseconds; passed to the executor's overdue check on each monitor pass.
	 */
	private long maxTaskTime = 10000; // ms
	private long poolMonitorInterval = 1000; // ms
	private boolean preStartThreads = false;
	private boolean enableDynamicManagement = false;
	private double ratioLimit = 0.9;
	private boolean shutdown=false;


	/*
	 * Package accessible API
	 */
	protected TaskManagerImpl()
	{
		init();
	}

	private void init()
	{
		// The overload is picked by the default's type, so an int default is parsed with
		// Integer.parseInt and a long default with Long.parseLong.
		maxPoolSize = parseAttr("taskmanager.maxpoolsize", maxPoolSize);
		maxQueueSize = parseAttr("taskmanager.maxqueuesize", maxQueueSize);
		corePoolSize = parseAttr("taskmanager.corepoolsize", corePoolSize);
		keepAliveSec = parseAttr("taskmanager.keepalivesec", keepAliveSec);
		preStartThreads = parseAttr("taskmanager.prestartthreads", preStartThreads);
		ratioLimit = parseAttr("taskmanager.ratiolimit", ratioLimit);
		enableDynamicManagement = parseAttr("taskmanager.enabledynamicmanagement", enableDynamicManagement);
		maxTaskTime = parseAttr("taskmanager.maxtasktime", maxTaskTime);
		poolMonitorInterval = parseAttr("taskmanager.poolmonitorinterval", poolMonitorInterval);
		shutdownWaitSec = parseAttr("taskManager.threadpoolshutdownwait", shutdownWaitSec);

		// Zero means derive from the machine: with 8 processors the core size becomes 9.
		if (corePoolSize == 0)
		{
			corePoolSize = Runtime.getRuntime().availableProcessors() + 1;
			logger.info("Core Pool Size is defaulting to the number of processors + 1 (" + corePoolSize + ")");
		}

		// Keeps max above core: core 5 and max 10 stay as they are, but core 10 and max 10 give
		// max 20, and core 12 and max 10 give max 24.
		if (corePoolSize >= maxPoolSize)
		{
			maxPoolSize = corePoolSize * 2;
			logger.info("Increasing Maxpool size to " + maxPoolSize);
		}

		// Any value outside 1 to 30, such as 0 or 45, falls back to 10 seconds.
		if ((shutdownWaitSec < 1) || (shutdownWaitSec > 30))
		{
			logger.error("Shutdown Wait Interval Value must be between 1 and 30, defaulting to 10");
			shutdownWaitSec = 10;
		}
			

		logger.info("TaskManager Initializing wih the following values: " + "MaxPoolSize[" + maxPoolSize + "] " + "MaxQueueSize[" + maxQueueSize + "] " + "CorePoolSize["
				+ corePoolSize + "] " + "KeepAliveSeconds[" + keepAliveSec + "] " + "PreStartThreads[" + preStartThreads + "] " + "ShutdownWaitSeconds[" + shutdownWaitSec + "] "
				+ "MaxTaskTime[" + maxTaskTime + "]");

		// ArrayBlockingQueue throws IllegalArgumentException for a capacity below 1, so
		// maxqueuesize must be at least 1.
		workQueue = new ArrayBlockingQueue<Runnable>(maxQueueSize);

		executor = new TaskExecutor(corePoolSize, maxPoolSize, keepAliveSec, workQueue, preStartThreads, this);
		// A daemon timer thread does not keep the JVM alive by itself.
		timer = new Timer("FutureTaskScheduler", true);
		// Order matters: statistics need both the executor and the resource manager, and only then
		// can the executor be handed its statistics.
		trm = new TaskResourceManager(executor, enableDynamicManagement, keepAliveSec, ratioLimit);
		stats = new TaskExecutorStatistics(executor, trm);
		executor.setTaskExecutorStatistics(stats);

		// monThread stays null unless this flag is set, which is why shutdown checks the same flag
		// before terminating it.
		if (enableDynamicManagement)
		{
			logger.info("Task Manager is using dynamic pool management with a ratio limit of " + ratioLimit);
			monThread = new TaskMonitorThread(poolMonitorInterval, this);
			monThread.start();
		}
	}

	@Override
	public int getMaxPoolSize()
	{
		return executor.getMaximumPoolSize();
	}

	@Override
	public int getNumberOfActiveThreads()
	{
		return executor.getActiveCount();
	}

	@Override
	public int getNumberThreadsAvailable()
	{
		// Returns the current pool size, which includes threads busy running tasks.
		return executor.getPoolSize();
	}

	@Override
	public <V> Task<V> scheduleTask(Callable<V> callable)
	{
		return scheduleTask(callable, null);
	}

	@Override
	public <V> Task<V> scheduleTask(Callable<V> callable, String name)
	{
		String taskName = name;

		// A null or empty name falls back to the callable's simple class name.
		if ((taskName == null) || taskName.isEmpty())
		{
			taskName = callable.getClass().getSimpleName();
		}

		TaskImpl<V> task = new TaskImpl<V>(this, callable, taskName);

		return scheduleTask(task);
	}

	@Override
	public <V> FutureTask<V> scheduleFutureTask(Callable<V> task, Date time)
	{
		FutureTaskImpl <V> future = new FutureTaskImpl<V>(this, task);
		// Timer.schedule throws IllegalStateException once the timer is cancelled, so every
		// scheduleFutureTask variant fails after shutdown.
		timer.schedule(future,time);
		stats.incrementFutureTasksScheduled();
		
		return future;
	}
	
	@Override
	public <V> FutureTask<V> scheduleFutureTask(Callable<V> task, Date time, long period)
	{
		FutureTaskImpl <V> future = new FutureTaskImpl<V>(this, task);
		// Fixed-delay repetition: each run is timed from when the previous one actually ran, so
		// delays accumulate.
		timer.schedule(future,time,period);
		stats.incrementFutureTasksScheduled();
		
		return future;
	}
	
	@Override
	public <V> FutureTask<V> scheduleFutureTask(Callable<V> task, long delay)
	{
		FutureTaskImpl <V> future = new FutureTaskImpl<V>(this, task);
		timer.schedule(future,delay);
		stats.incrementFutureTasksScheduled();
		
		return future;
	}
	
	@Override
	public <V> FutureTask<V> scheduleFutureTask(Callable<V> task, long delay, long period)
	{
		FutureTaskImpl <V> future = new FutureTaskImpl<V>(this, task);
		timer.schedule(future, delay,period);
		stats.incrementFutureTasksScheduled();
		
		return future;
	}
	
	
	@Override
	public <V> FutureTask<V> scheduleFutureTaskAtFixedRate(Callable<V> task, long delay, long period)
	{
		FutureTaskImpl <V> future = new FutureTaskImpl<V>(this, task);
		// Fixed-rate repetition: runs are timed from the first start, so late runs are followed by
		// quicker ones to catch up.
		timer.scheduleAtFixedRate(future, delay,period);
		stats.incrementFutureTasksScheduled();
		
		return future;
	}
	
	@Override
	public <V> FutureTask<V> scheduleFutureTaskAtFixedRate(Callable<V> task,  Date time, long period)
	{
		FutureTaskImpl <V> future = new FutureTaskImpl<V>(this, task);
		timer.scheduleAtFixedRate(future,time,period);
		stats.incrementFutureTasksScheduled();
		
		return future;
	}

	protected <V> Task<V> scheduleTask(Task<V> task)
	{
		if (shutdown)
		{
			logger.error("Task Executor is shut down, task rejected");
			throw new RuntimeException("Task Executor is shut down, task rejected");
		}
		else
		{
			// Depth is sampled before execute, so it is what the new task found ahead of it; with
			// 3 waiting, 3 is added to the total and compared against the high-water mark.
			int queueSize = workQueue.size();
			TaskPoolRunnable<V> runnable = new TaskPoolRunnable<V>(task);
			
			stats.incrementTasksScheduled();
			stats.addToQueueDepth(queueSize);
			stats.setQueueDepthHWM(queueSize);

			// Requires a TaskImpl; any other Task implementation fails with ClassCastException
			// here.
			TaskImpl<V> taskImpl = (TaskImpl<V>) task;

			// Stored so that cancel can later locate this runnable in the work queue.
			taskImpl.setTaskRunnable(runnable);

			try
			{
				// State is set before execute because a pool thread may start run at once and set
				// STARTED, which a later SCHEDULED would overwrite.
				taskImpl.setScheduledTime(System.currentTimeMillis());
				taskImpl.setTaskState(Task.State.SCHEDULED);
				executor.execute(runnable);
				stats.incrementTasksQueued();

				return task;
			}
			catch (RejectedExecutionException e)
			{
				logger.error("Schedule of Execution of task " + task.getName() + " rejected, Error is " + e.getMessage());
				stats.incrementTasksScheduledFailed();
				stats.incrementTimesQueueFull();
				// Counted as a full queue before rethrowing to the caller.
				throw e;
			}
		}
	}

	protected void checkForOverdueTasks()
	{
		executor.checkForOverdueTasks(maxTaskTime);
	}

	protected boolean cancel(TaskImpl<?> task, boolean mayInterruptIfRunning)
	{
		// Reads the state field directly rather than through an accessor.
		switch (task.taskState)
		{
		case NOT_SCHEDULED:
		case SCHEDULED:
		case NOT_STARTED:
		{
			// Remove from queue, if present
			task.setCancelled(true);
			// The flag is set even when the runnable is already off the queue, so
			// TaskPoolRunnable.run returns without calling the task if it checks before starting;
			// the method then returns false while the state still reads CANCELLED.
			task.setTaskState(Task.State.CANCELLED);
			stats.incrementTasksCancelled();
			return (removeTask(task));
		}
		case STARTED:
		{
			if (!mayInterruptIfRunning)
			{
				logger.info("Cancel of task " + task.getName() + " failed, task already started and interrupt not specified");
				return false;
			}
			// Send interrupt to thread running task
			Thread assignedThread = task.getAssignedThread();

			// Returns false with the state unchanged if no live, uninterrupted thread is assigned.
			if ((assignedThread != null) && assignedThread.isAlive()  && !assignedThread.isInterrupted())
			{
				// Interrupt is cooperative: the callable keeps running unless it reacts, and
				// TaskPoolRunnable.run sets COMPLETED once call returns.
				assignedThread.interrupt();
				task.cancelled = true;
				task.taskState = Task.State.CANCELLED;
				logger.debug("Interrupt sent to task " + task.getName() + " running on thread " + assignedThread.getName());
				stats.incrementTasksCancelled();

				return true;
			}
			else
			{
				return false;
			}
		}
		case COMPLETED:
		{
			logger.info("Cancel of task " + task.getName() + " failed, task has completed");
			return false;
		}
		case CANCELLED:
		{
			logger.info("Cancel of task " + task.getName() + " failed, task was already cancelled");
			return false;
		}
		default:
			// Reached for any state not listed above.
			throw new RuntimeException("Unhandled Task State in Cancel");
		}
	}

	private boolean removeTask(TaskImpl<?> task)
	{
		boolean ret = false;

		// Both contains and remove match the queued runnable by equals.
		if (workQueue.contains(task.getTaskRunnable()))
		{
			ret = workQueue.remove(task.getTaskRunnable());
		}

		if (logger.isDebugEnabled())
		{
			if (ret)
			{
				logger.debug("Schedule of task " + task.getName() + " is cancelled and removed from the Work Queue.");
			}
			else
			{
				logger.debug("Schedule of task " + task.getName() + " has already been dispatched to a thread.");
			}
		}

		return ret;
	}

	protected void monitorUsage()
	{
		// Measures resource use first, so the shrink decision works from the latest figures.
		trm.monitorResources();
		trm.shrinkPool();
	}

	// Diagnostic/Test support

	public String dump()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("*** Dumping Task Executor ***\n");
		sb.append("\n\tPool Size is ").append(getMaxPoolSize());
		sb.append("\n\tNumber of active Threads is ").append(getNumberOfActiveThreads());
		sb.append("\n\tNumber of available Threads is ").append(getNumberThreadsAvailable());
		sb.append("\n").append(executor.dumpAllThreadsInPool());

		return sb.toString();
	}

	public TaskExecutorStatistics getTaskExecutorStatistics()
	{
		// The same statistics object that init handed to the executor.
		return executor.getTaskExecutorStatistics();
	}

	public void shutdown()
	{
		logger.info("Task Manager is shutting down");
		// The timer is stopped first so no future task fires while the pool drains.
		timer.cancel();
		executor.shutdown();
		shutdown=true;
		
		if (enableDynamicManagement)
		{
			monThread.terminate();
			logger.info(trm.getStats());
		}
		try
		{
			// Blocks for at most shutdownWaitSec, which init keeps within 1 to 30 seconds.
			if (!executor.awaitTermination(shutdownWaitSec, TimeUnit.SECONDS))
			{
				logger.warn("Timeout waiting for tasks to terminate");
			}
		}
		catch (InterruptedException e)
		{
			logger.warn("Interrupt waiting for tasks to terminate");
		}
	}

	protected void accumulateTaskData(TaskStatistics taskStatistics)
	{
		// Called once per finished task with the statistics its runnable filled in.
		stats.accumulateTaskData(taskStatistics);
		stats.addToQueuingTime(taskStatistics.getQueuingTime());
	}

	protected void poolThreadDied(Thread t, Throwable e)
	{
		logger.error("Pool Thread" + t.getName() + ":" + t.getId() + "][" + t.toString() + "] has died with an unhndled exception of " + e.getMessage());
		logger.error("Pool Thread Exception", e);
		// Counts threads that died from an uncaught exception.
		stats.incrementDeadPoolThreads();
	}

	/**
	 * An unset property returns the default; a malformed one such as "abc" logs an error and also
	 * returns the default.
	 */
	protected long parseAttr(String name, long defaultValue)
	{
		long retVal = defaultValue;

		String val = System.getProperty(name);
		if (val != null)
		{
			try
			{
				retVal = Long.parseLong(val);
			}
			catch (NumberFormatException e)
			{
				logger.error("Error Parsing Property: " + name + ", invalid format, returning default value");
			}
		}
		return retVal;
	}

	protected int parseAttr(String name, int defaultValue)
	{
		int retVal = defaultValue;
		String val = System.getProperty(name);
		if (val != null)
		{
			try
			{
				retVal = Integer.parseInt(val);
			}
			catch (NumberFormatException e)
			{
				logger.error("Error Parsing Property: " + name + ", invalid format, returning default value");
			}
		}
		return retVal;
	}

	protected double parseAttr(String name, double defaultValue)
	{
		double retVal = defaultValue;
		String val = System.getProperty(name);
		if (val != null)
		{
			try
			{
				retVal = Double.parseDouble(val);
			}
			catch (NumberFormatException e)
			{
				logger.error("Error Parsing Property: " + name + ", invalid format, returning default value");
			}
		}
		return retVal;
	}

	/**
	 * Any value other than "true" in any case yields false, even when the default is true; "yes"
	 * gives false and nothing is logged.
	 */
	protected boolean parseAttr(String name, boolean defaultValue)
	{
		boolean retVal = defaultValue;
		String val = System.getProperty(name);
		if (val != null)
		{
			retVal = Boolean.parseBoolean(val);
		}
		return retVal;
	}
}
