package oracle.goldengate.util.taskmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for coordination of shutdown of the Task Manager Singleton.  A shutdown hook
 * will be registered by the singleton and will call this thread.  This thread will 
 * in turn call into the Task Manager to terminate the task executor.
 */

class TaskManagerShutdownHook extends Thread
{
	private static final Logger logger = LoggerFactory.getLogger(TaskManagerShutdownHook.class);
	private TaskManagerImpl taskManager;

	public TaskManagerShutdownHook(TaskManagerImpl taskManager)
	{
		this.taskManager = taskManager;
	}

	@Override
	public void run()
	{
		// Runs while the JVM exits, so shutdown() is bounded by its termination wait.
		logger.info("Shutdown hook is stopping Task Manager Singleton");
		taskManager.shutdown();
	}
}
