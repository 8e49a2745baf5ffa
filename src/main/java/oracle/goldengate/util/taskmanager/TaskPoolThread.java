package oracle.goldengate.util.taskmanager;

/**
 * Wrapper {@link Thread} class for threads constituting the
 * task execution pool for the {@link TaskManager}.  Most methods
 * provide opportunity for resource usage collection specific
 * to individual threads in the pool.
 * 
 * Control of threads to pool association and execution is managed by the pool.
 */

public class TaskPoolThread extends Thread
{
	/*
	 * Thread pool statistics fields, which are controlled by this thread
	 */
	
	private Runnable runnable;
	private int poolThreadId;
	private TaskExecutor taskExecutor;
	private int taskCount = 0;
	private long lastCPUTime = 0;
	private long currentCPUTime = 0;
	private long lastWCTime = 0;
	private long currentWCTime = 0;
	private double cpuUsage = 0;
	private long cpuDelta= 0;
	private TaskTimer taskTimer;
	private Runnable currentRunnable;
	
	
	public TaskPoolThread(Runnable runnable, int id, TaskExecutor exec)
	{
		super();
		this.runnable = runnable;
		this.poolThreadId = id;
		this.taskExecutor = exec;
		setName("TaskEngine_" + id);
		taskTimer = new TaskTimer();
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	
	@Override
	public void run()
	{
		// The pool thread leaves the executor only after its runnable returns, whether normally or
		// not.
		try
		{
			runnable.run();
		}
		finally
		{
			taskExecutor.removePoolThread(this);
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		if (currentRunnable == null)
		{
			return getName() + " - Idle";
		}
		else
		{
			// Assumes the current runnable is a TaskPoolRunnable; any other Runnable throws
			// ClassCastException.
			return "Runnable Task: " + ((TaskPoolRunnable<?>) currentRunnable).getTask().toString();
		}
	}

	public Runnable getCurrentRunnable()
	{
		return currentRunnable;
	}

	protected void setCurrentRunnable(Runnable currentRunnable)
	{
		this.currentRunnable = currentRunnable;
	}

	public int getPoolThreadId()
	{
		return poolThreadId;
	}

	public int getTaskCount()
	{
		return taskCount;
	}

	public void incrementTaskCount()
	{
		taskCount++;
	}

	/**
	 * CPU share since the previous call: 50 ms of CPU over 100 ms of wall time gives 0.5. The
	 * first call measures from zero.
	 */
	public void calculateUsage()
	{
		currentWCTime = System.nanoTime();
		currentCPUTime = taskTimer.getThreadCPUTime(getId());

		long timeDelta = currentWCTime - lastWCTime;

		cpuDelta = currentCPUTime - lastCPUTime;

		cpuUsage = (timeDelta == 0) ? 0.0 : (double)cpuDelta/timeDelta;

		lastWCTime = currentWCTime;
		lastCPUTime = currentCPUTime;
	}

	public double getCpuUsage()
	{
		return cpuUsage;
	}

	public long getCpuDelta()
	{
		return cpuDelta;
	}
}
