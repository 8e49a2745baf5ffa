package oracle.goldengate.util.taskmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a Singleton instance of the Task Manager to all users that call the getTaskManager() static method. A shutdown hook is registered for the
 * TaskManager when the singleton is created.
 */
public final class TaskManagerFactory
{
   /**
    * Logs only the first creation of the singleton.
    */
   private static final Logger logger = LoggerFactory.getLogger(TaskManagerFactory.class);

   private static TaskManager instance = null;

   private TaskManagerFactory()
   {

   }

   /**
    * Returns The TaskManager instance, creating it and registering its shutdown hook on first use.
    * 
    * @return The TaskManagerImpl singleton instance
    */
   public static synchronized TaskManager getTaskManager()
   {
      // The whole method is synchronized, so concurrent first callers cannot create two managers
      // or register two shutdown hooks.
      if (instance != null)
      {
         return instance;
      }

      logger.info("Task Manager Factory is instansiating Task Manager Singleton");
      TaskManagerImpl taskManager = new TaskManagerImpl();
      instance = taskManager;

      // Register a shutdown hook for the TaskManager
      // that runs when the process exits.
      TaskManagerShutdownHook hook = new TaskManagerShutdownHook(taskManager);
      // The hook keeps a reference to the manager, so the manager is not garbage-collected until
      // the JVM exits.
      Runtime.getRuntime().addShutdownHook(hook);

      return instance;
   }
}
