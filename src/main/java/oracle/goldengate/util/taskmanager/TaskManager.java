package oracle.goldengate.util.taskmanager;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * The task manager provides a generic thread pool based mechanism for the execution of tasks within a given JVM. Tasks can be scheduled for immediate
 * execution, for execution in the future, or for periodic execution.
 * 
 */
public interface TaskManager
{
   /**
    * The number of thread available for task execution.
    * 
    * @return the number of threads available for task execution
    */
   public int getNumberThreadsAvailable();

   /**
    * The number of thread actively executing tasks.
    * 
    * @return the number of threads actively executing tasks.
    */
   public int getNumberOfActiveThreads();

   /**
    * The largest number of threads the pool is allowed to have.
    */
   public int getMaxPoolSize();

   /**
    * Executes the given task sometime in the future. The task may execute in a new thread or in an existing pooled thread.
    * 
    * @param <V>
    *           the real type of the data returned by the Callable task
    * @param task
    *           the class implementing the Callable interface.
    * 
    * @return A Task object that represents the pending completion of this task
    */

   public <V> Task<V> scheduleTask(Callable<V> task);

   /**
    * Executes the given task sometime in the future. The task may execute in a new thread or in an existing pooled thread.
    * 
    * @param <V>
    *           the real type of the data returned by the Callable task
    * @param task
    *           the class implementing the Callable interface.
    * @param taskName
    *           the name to assign to this task.
    * 
    * @return A Task object that represents the pending completion of this task
    */
   public <V> Task<V> scheduleTask(Callable<V> task, String taskName);

   /**
    * Schedules a callable task to become enabled at the given time.
    * 
    * @param <V>
    *           The type of object that will be returned by the Callable
    * 
    * @param task
    *           The class to execute
    * @param startTime
    *           The time to enable the task.
    * 
    * @return A FutureTask object that represents the pending completion of this task
    */
   public <V> FutureTask<V> scheduleFutureTask(Callable<V> task, Date startTime);

   /**
    * Schedules a callable task to become runnable at the given time.
    * 
    * @param <V>
    *           The type of object that will be returned by the Callable
    * @param task
    *           The Callable task being scheduled.
    * @param startTime
    *           The timestamp when the task should be scheduled for execution
    * @param delay
    *           the delay in milliseconds
    * 
    * @return A FutureTask object that represents the pending completion of this task
    */
   public <V> FutureTask<V> scheduleFutureTask(Callable<V> task, Date startTime, long delay);

   /**
    * Schedules a callable task to become runnable after the given delay has elapsed.
    * 
    * @param <V>
    *           The type of object that will be returned by the Callable
    * @param task
    *           The Callable task being scheduled.
    * @param delay
    *           the delay in milliseconds
    * 
    * @return A FutureTask object that represents the pending completion of this task
    */
   public <V> FutureTask<V> scheduleFutureTask(Callable<V> task, long delay);

   /**
    * Schedules a callable task to become runnable after the first delay; subsequent executions are delayed by the pause delay from when a task completes to
    * when the task starts again.
    * 
    * @param <V>
    *           The type of object that will be returned by the Callable
    * @param task
    *           The Callable task being scheduled.
    * @param delay
    *           the delay in milliseconds before the first execution
    * @param pauseDelay
    *           the pause delay in milliseconds between the end of one execution and the start of the next.
    * 
    * @return A FutureTask object that represents the pending completion of this task
    */
   public <V> FutureTask<V> scheduleFutureTask(Callable<V> task, long delay, long pauseDelay);

   /**
    * Creates and executes a periodic action that becomes enabled first after the given initial delay, and subsequently with the given period.
    * 
    * @param <V>
    *           The return type of the Executor
    * @param task
    *           The task to be executed
    * @param initialDelayMillis
    *           the time to delay first execution
    * @param periodMillis
    *           the period between successive executions
    * 
    * @return A FutureTask object that represents the pending completion of this task
    */
   public <V> FutureTask<V> scheduleFutureTaskAtFixedRate(Callable<V> task, long initialDelayMillis, long periodMillis);

   /**
    * Creates and executes a periodic action that starts at the given time and is subsequently enabled each periodMillis.
    * 
    * @param task
    *           The task to be executed
    * @param startTime
    *           the time to start the first execution.
    * @param periodMillis
    *           the period between successive executions
    * 
    * @return A FutureTask object that represents the pending completion of this task
    */
   public <V> FutureTask<V> scheduleFutureTaskAtFixedRate(Callable<V> task, Date startTime, long periodMillis);

}
