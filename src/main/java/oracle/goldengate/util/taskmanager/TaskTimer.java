package oracle.goldengate.util.taskmanager;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Measures one thread's wall-clock, CPU, blocked and waited times between start and end using the
 * platform management beans, plus process-wide CPU time when available.
 */
public class TaskTimer {


	  private static ThreadMXBean mxBean;

	  private long cpuStart, wallclockStart;
	  private long cpuEnd, wallclockEnd;
	  private long blockCountStart;
	  private long blockCountEnd;
	  private long blockTimeStart;
	  private long blockTimeEnd;
	  private long waitCountStart;
	  private long waitCountEnd;
	  private long waitTimeStart;
	  private long waitTimeEnd;	  
	  private int timingSupportedIndicator;
	  private boolean timerRunning = false;
	  private boolean processTimingSupported = true;
	  private Thread owningThread;
	  private static OperatingSystemMXBean osMBean = null;
	  
	  static {
		  mxBean = ManagementFactory.getThreadMXBean();
		  osMBean = ManagementFactory.getOperatingSystemMXBean();
		  // Setting the system property to true turns thread CPU timing off; any other value or no
		  // value turns on CPU timing and contention monitoring, which blocked and waited times
		  // need.
		  if ("true".equalsIgnoreCase(System.getProperty(TaskTimer.THREAD_CPU_TIMING_PARM))) {
			  mxBean.setThreadCpuTimeEnabled(false);
		  } else {
			  mxBean.setThreadCpuTimeEnabled(true);
			  mxBean.setThreadContentionMonitoringEnabled(true);
		  }
	  }

	  //
	  // Equate for coversion between nanoseconds and milliseconds
	  //
	  public static final double NANOS_PER_MILLI = 1000000.0;

	  //
	  // Returned when thread CPU timing is supported and enabled
	  //
	  public static final int THREAD_TIMING_SUPPORTED = 0;
	  //
	  // Returned when thread CPU timing is not supported or not enabled
	  //
	  public static final int THREAD_TIMING_NOT_SUPPORTED = -1;
	  //
	  // Some methods here assume that start and end calls are issued
	  // from the same thread that created the TaskTimer. If different
	  // threads are used then this parameter is returned.
	  //
	  public static final int TIMING_CALLED_FROM_DIFFERENT_THREADS = -2;
	  //
	  // System property to disable thread CPU timing and the enablement of
	  // thread blocked and wait time collections.
	  //
	  public static final String THREAD_CPU_TIMING_PARM = "taskmanager.disable.thread.cpu.timing";

	  //
	  // Constructor, just calls the default and then starts the Timer.
	  //
	  public TaskTimer(boolean autoStart) {
		  // The argument is not consulted; this constructor always starts the timer.
		  this();
		start();
	}

  	  //
	  // Constructor, creates the respective system timers for determining
	  // Wall-Clock and CPU time.
	  //
	  public TaskTimer() {
		  if (osMBean == null)
			  processTimingSupported=false;
		cpuStart = 0;
	    wallclockStart = 0;
	    if (!mxBean.isCurrentThreadCpuTimeSupported() || !mxBean.isThreadCpuTimeEnabled()) {
	    	timingSupportedIndicator=THREAD_TIMING_NOT_SUPPORTED;
		} else {
			timingSupportedIndicator = THREAD_TIMING_SUPPORTED;
		}
	  }

	  //
	  // This method determines the starting time for this Timer.
	  //
	  public int start() {
		// The starting thread is recorded so end can read the same thread's counters even if end
		// is called from elsewhere, and can report that mismatch.
		owningThread = Thread.currentThread();
	    wallclockStart = System.nanoTime();
	    cpuStart = mxBean.getThreadCpuTime(owningThread.getId());
	    ThreadInfo ti = mxBean.getThreadInfo(owningThread.getId());
	    blockCountStart = ti.getBlockedCount();
	    blockTimeStart = ti.getBlockedTime();
	    waitCountStart = ti.getWaitedCount();
	    waitTimeStart = ti.getWaitedTime();
	    timerRunning=true;
		return timingSupportedIndicator;
	  }

	  //
	  // Ends this Timer, determines the total Wall-Clock time.
	  //
	  public int end() {
	    // CPU time is read for the owning thread rather than the current one; if CPU timing is
	    // disabled the bean reports -1 and the difference is meaningless.
	    cpuEnd = mxBean.getThreadCpuTime(owningThread.getId()) - cpuStart;
	    wallclockEnd = System.nanoTime() - wallclockStart;
	    timerRunning = false;
	    ThreadInfo ti = mxBean.getThreadInfo(owningThread.getId());
	    // Blocked and waited times stay at -1 when contention monitoring is off, which the time
	    // getters check for.
	    blockCountEnd = ti.getBlockedCount();
	    blockTimeEnd = ti.getBlockedTime();
	    waitCountEnd = ti.getWaitedCount();
	    waitTimeEnd = ti.getWaitedTime();
	    if (Thread.currentThread() != owningThread)
			return TIMING_CALLED_FROM_DIFFERENT_THREADS;
	    else
	    	return timingSupportedIndicator;
	  }
	  
	  //
	  // Only works if called from same thread
	  //
	  public int accumulate() {
		  // Refreshes the elapsed values while the timer keeps running; the start points and
		  // blocked and waited counters are left unchanged.
		  cpuEnd = mxBean.getThreadCpuTime(owningThread.getId()) - cpuStart;
		  wallclockEnd = System.nanoTime() - wallclockStart;
		  if (Thread.currentThread() != owningThread)
			  return TIMING_CALLED_FROM_DIFFERENT_THREADS;
		  else
			  return timingSupportedIndicator;
	  }

	  //
	  // Return the total CPU time (nanoseconds) found between
	  // start and end.
	  //
	  public long getCPUTiming() {
	    return this.cpuEnd;
	  }

	  //
	  // Return the total Wall-Clock time (nanoseconds) found between
	  // start and end.
	  //
	  public long getWallclockTiming() {
	    return this.wallclockEnd;
	  }
	  
	  //
	  // Return the total CPU time (milliseconds) found between
	  // start and end.
	  //
	  public double getCPUTimingMs() {
	    return this.cpuEnd / NANOS_PER_MILLI;
	  }
	  
	  //
	  // Return the total Wall-Clock time (milli-seconds) time found between
	  // start and end.
	  //
	  public double getWallclockTimingMs() {
	    return this.wallclockEnd / NANOS_PER_MILLI;
	  }

	  //
	  // Returns whether thread CPU timing was supported and enabled
	  // when this timer was created.
	  //

	  public boolean isTimingSupported() {
		  // Both non-supported and different-thread indicators are negative, so only a zero
		  // indicator counts as supported.
		  return (timingSupportedIndicator >= 0);
	  }

	  //
	  // Is it generally true that process level thread timing is
	  // available through Operating System MxBean?
	  //
	  public boolean isProcessTimingSupported() {
		  return processTimingSupported;
	  }

	  //
	  // Returns the cumulative CPU time for the currently running 
	  // JVM / Process. Time is returned in nanoseconds.
	  //
	  public long getProcessCPUTime() {
		  long totalCPU=-1;
		  if (osMBean != null) {
			  try {
				  // Read through the public com.sun.management interface, as the process CPU
				  // method is not part of the standard OperatingSystemMXBean; where that is
				  // missing, the result stays -1.
				  if (osMBean instanceof com.sun.management.OperatingSystemMXBean) {
					  totalCPU = ((com.sun.management.OperatingSystemMXBean) osMBean).getProcessCpuTime();
				  }
			  } catch (Exception | LinkageError e) {
				  totalCPU=-1;
			  }
		  }
		  return totalCPU;
	  }

	  //
	  // Returns the cumulative CPU time for the currently running
	  // JVM / Process. Time is returned in milliseconds.
	  //
	  public double getProcessCPUTimeMs() {
		  if (processTimingSupported)
			  return getProcessCPUTime() / NANOS_PER_MILLI;
		  else
			  return -1d;
	  }	  
	  

	  //
	  // Return the current thread CPU time
	  // Time is returned in nanoseconds.
	  //
	  public long getThreadCPUTime() {
		  if (this.isTimingSupported())
			  return  mxBean.getCurrentThreadCpuTime();
		  else
			  return -1;
	  }

	  //
	  // Return the current thread CPU time
	  // Time is returned in milliseconds.
	  //
	  public double getThreadCPUTimeMs() {
		  if (this.isTimingSupported())
			  return  mxBean.getCurrentThreadCpuTime() / NANOS_PER_MILLI;
		  else
			  return -1d;
	  }	  
	  
      //
	  // Return the thread CPU time for thread id tid
	  // Time is returned in nanoseconds if timing was supported
	  // otherwise -1 is returned.
	  //
	  public long getThreadCPUTime(long tid) {
		  if (this.isTimingSupported())
			  return  mxBean.getThreadCpuTime(tid);
		  else
			  return -1L;
      }
	  	  
	  //
	  // Return the thread CPU time for thread id tid
	  // Time is returned in milli-seconds if timing was supported
	  // otherwise -1 is returned.
	  //
	  public double getThreadCPUTimeMs(long tid) {
		  if (this.isTimingSupported())
			  return  mxBean.getThreadCpuTime(tid) / NANOS_PER_MILLI;
		  else
			  return -1d;
	  }
	  
	  //
	  // This returns the process CPU time as a percentage of the
	  // wallclockTime. If no wall-clock time was measured then
	  // this will be Zero. If ProcessCPU timing was not supported
	  // then this will be negative one.
	  //
	  public double getCPUProcessUsagePercentage() {
		  if (getWallclockTimingMs() == 0)
			  return 0;
		  
		  if (!processTimingSupported)
			  return -1.0d;
		  
		  // Uses the cumulative CPU time of the whole process, not the time between start and end,
		  // so the result grows with process age; 2 s of process CPU over 1 s of wall-clock gives
		  // 200.
		  return ((double)getProcessCPUTime() / getWallclockTiming())*100.0;
	  }
	  
	  //
	  // This returns the percentage of wallclockTime attributable to
	  // CPU time. If no wall-clock time was measured then this
	  // will be Zero.
	  //
	  public double getCPUUsagePercentage() {
		  // determine the CPU percent usage
		 if (getWallclockTiming() == 0)
			return 0;
		  
		  // Can exceed 100 only through measurement granularity; 5 ms CPU over 10 ms elapsed gives
		  // 50.
		  return ((double)getCPUTiming() / getWallclockTiming())*100.0;
	  }

	  //
	  // Returns the wait count of the owning thread between start and end
	  //
	  public long getWaitCount() {
		  return this.waitCountEnd - this.waitCountStart;
	  }
	  
	  //
	  // Returns the wait time of the owning thread between start and end
	  //
	  public long getWaitTime() {
		  if (this.waitTimeEnd == -1 || this.waitTimeStart == -1)
			  return -1;
		  else
		      return this.waitTimeEnd - this.waitTimeStart;
	  }

	  //
	  // Returns the blocked count of the owning thread between start and end
	  //
	  public long getBlockedCount() {
		  return this.blockCountEnd - this.blockCountStart;
	  }
	  
	  //
	  // Returns the blocked time of the owning thread between start and end
	  //
	  public long getBlockedTime() {
		  if (this.blockTimeEnd == -1 || this.blockTimeStart == -1)
			  return -1;
		  else
  		      return this.blockTimeEnd - this.blockTimeStart;
	  }

	  public boolean isTimerRunning() {
		  return timerRunning;
	  }
}
