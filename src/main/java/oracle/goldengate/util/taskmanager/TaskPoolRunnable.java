package oracle.goldengate.util.taskmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper {@link Runnable} class for {@link Callable} tasks in order 
 * to provide Task & Thread Pool support.  Provides an abstraction for 
 * Runnable state constraint processing (such as cancellation prior to
 * execution), runtime statistics collection and adaption to the {@link Executor}
 * mechanisms.  Also enqueued and dequeued times for tracking queue depht
 * are maintained and associated threading info is reported out for monitoring.
 * Task ending status and exception handling is controlled through the {@link TaskPoolRunnable}.
 */

public final class TaskPoolRunnable<V> implements Runnable
{
	private final static Logger logger = LoggerFactory.getLogger(TaskPoolRunnable.class);
	private TaskTimer taskTimer;
	private Task<V> task;
	private String threadName;
	private Thread taskThread;
	private long startTime;
	private boolean taskOverdue = false;
	private long enqueueTime = 0;
	private long dequeueTime = 0;

	protected TaskPoolRunnable(Task<V> task)
	{
		this.task = task;
		enqueueTime = System.currentTimeMillis();
		taskTimer = new TaskTimer();
		taskTimer.start();
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// A task cancelled while queued is dropped here without statistics or completion callback.
		if (((TaskImpl<?>) task).isCancelled())
		{
			logger.debug("Task " + task.getName() + " was cancelled, execute aborted");
			return;
		}

		taskThread = Thread.currentThread();

		((TaskImpl<?>) task).setAssignedThread(taskThread);

		threadName = taskThread.getName();
		dequeueTime = System.currentTimeMillis();
		// Stays TASK_NOT_STARTED only if the code before call() fails, which this method does not
		// catch.
		Task.CompletionStatus rc = Task.CompletionStatus.TASK_NOT_STARTED;
		startTime = dequeueTime;
		V results = null;

		// Instrument for Allocation, If available
		// Disable this if you want to avoid the per thread call.

		// retrieve thread allocated bytes (on heap) if supported
		long startingAllocatedBytes = TaskUtilities.getThreadAllocatedBytes();

		// The timer was started in the constructor; restarting it here measures execution rather
		// than queue time.
		taskTimer.start();
		
		// Execute task within thread enclosing try/catch to capture
		// and report task exceptions and errors back to the submitting entity.

		Throwable throwable = null;

		try
		{
			((TaskImpl<?>) task).setStartTime(System.currentTimeMillis());
			// The pool thread carries the task name while it runs, e.g. "TaskEngine_3(Loader)",
			// and is restored after.
			taskThread.setName(threadName + "(" + task.getName() + ")");
			((TaskImpl<?>) task).setTaskState(Task.State.STARTED);
			results = task.getRunnableTask().call();
			rc = Task.CompletionStatus.TASK_COMPLETED_SUCCESSFULY;
		}
		catch (Throwable e)
		{
			throwable = e;
			rc = Task.CompletionStatus.TASK_THREW_EXCEPTION;
		}

		// instrument for allocation, If available: the bytes this task allocated
		long allocatedBytes = startingAllocatedBytes<0L?startingAllocatedBytes:TaskUtilities.getThreadAllocatedBytes() - startingAllocatedBytes;

		((TaskImpl<?>) task).setCompletionCode(rc);
		
		// invoke methods on task to set states and callback to task manager to
		// complete processing and report any results from the task.

		((TaskImpl<?>) task).setThrowable(throwable);
		
		taskThread.setName(threadName);
		taskTimer.end();

		TaskStatistics taskStatistics = ((TaskImpl<?>) task).getStatistics();

		// Populate task statistics with current statistic info
		
		taskStatistics.setElapsedTime(getElapsedTimeNanos())
			.setElapsedCPU(getElapsedCPUNanos())
			.setQueuingTime(getEnqueuedTime())
			.setWaitCount(getTaskWaitCount())
		 	.setWaitTime(getTaskWaitTime())
		 	.setBlockCount(getTaskBlockCount())
		 	.setBlockTime(getTaskBlockTime())
		 	.setTimeStamp(System.currentTimeMillis())
		 	.setAllocatedBytes(allocatedBytes)
			.setThrewException(throwable!=null);
		
		((TaskImpl<?>) task).setEndTime(System.currentTimeMillis());
		((TaskImpl<?>) task).setTaskState(Task.State.COMPLETED);
		((TaskImpl<V>) task).taskCompleted(results);
	}


	// Package available interfaces

	protected String getTaskName()
	{
		return task.getName();
	}

	protected Task<V> getTask()
	{
		return task;
	}

	protected void accumulateTimers()
	{
		taskTimer.accumulate();
	}

	protected void stopTimers()
	{
		taskTimer.end();
	}

	/*
	 * Returns the time this Runnable spent in the queue, or -1 if not yet dequeued.
	 */
	protected long getEnqueuedTime()
	{
		// Zero means run() never reached dequeue, either because the task is still queued or
		// because it was cancelled.
		if (dequeueTime == 0)
		{
			return -1;
		}

		return dequeueTime - enqueueTime;
	}

	protected long getTimeEnqueued()
	{
		return enqueueTime;
	}

	
	protected double getElapsedTime()
	{
		return taskTimer.getWallclockTimingMs();
	}

	protected double getElapsedCPU()
	{
		return taskTimer.getCPUTimingMs();
	}

	protected long getElapsedTimeNanos()
	{
		return taskTimer.getWallclockTiming();
	}

	protected long getElapsedCPUNanos()
	{
		return taskTimer.getCPUTiming();
	}

	/**
	 * Before run() starts, startTime is 0, so this returns the current epoch time.
	 */
	protected long getCurrentElapsedTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	protected boolean isTaskOverdue()
	{
		return taskOverdue;
	}

	protected void setTaskOverdue(boolean val)
	{
		taskOverdue = val;
	}

	protected String getThreadName()
	{
		return threadName;
	}

	protected Thread getThread()
	{
		return taskThread;
	}

	protected long getTaskStartTime()
	{
		return startTime;
	}

	protected long getTaskBlockCount()
	{
		return taskTimer.getBlockedCount();
	}

	protected long getTaskBlockTime()
	{
		return taskTimer.getBlockedTime();
	}

	protected long getTaskWaitCount()
	{
		return taskTimer.getWaitCount();
	}

	protected long getTaskWaitTime()
	{
		return taskTimer.getWaitTime();
	}
}
