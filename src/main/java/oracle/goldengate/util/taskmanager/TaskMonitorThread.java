package oracle.goldengate.util.taskmanager;

/**
 * {@link Thread} instantiated by the TaskManager, during
 * initialization, if dynamic management is enabled during
 * initialization.
 * 
 * Requests the task manager to monitor task execution and
 * resource usage.  See {@link TaskManagerImpl#monitorUsage()}.
 */

class TaskMonitorThread extends Thread
{
	private long interval;
	private TaskManagerImpl tm;
	private boolean terminate = false;

	protected TaskMonitorThread(long interval, TaskManagerImpl tm)
	{
		this.interval = interval;
		this.tm = tm;
		setName("TaskPoolMonitor");
	}

	@Override
	public void run()
	{
		// The flag is not volatile, so terminate() from another thread is not guaranteed to be
		// seen; an interrupt also ends the loop.
		while (!terminate)
		{
			tm.monitorUsage();
			tm.checkForOverdueTasks();

			try
			{
				// The interval is the pause after each pass, so the period between passes is the
				// interval plus the monitoring work.
				Thread.sleep(interval);
			}
			catch (InterruptedException e)
			{
				terminate = true;
			}
		}
	}

	protected void terminate()
	{
		terminate = true;
	}
}
