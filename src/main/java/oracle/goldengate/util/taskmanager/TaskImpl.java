package oracle.goldengate.util.taskmanager;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class provides the implementation of the Task interface. It wraps the client provided Callable task object together with its execution state and
 * statistics.
 */
public class TaskImpl<V>
   implements Task<V>
{

   /**
    * Task class
    */
   protected Callable<V> runnableTask;
   /**
    * The assigned name of the task.
    */
   protected String taskName;
   /**
    * The time that the task was started.
    */
   protected long startTime;
   /**
    * The time that the task completed or was cancelled.
    */
   protected long endTime;
   /**
    * The time that the task was scheduled for execution.
    */
   protected long scheduledTime;

   /**
    * Remains TASK_NOT_STARTED until the executing code records an outcome. get() checks this field
    * for TASK_THREW_EXCEPTION.
    */
   protected CompletionStatus completionCode = CompletionStatus.TASK_NOT_STARTED;

   protected V completionObject;
   /**
    * A flag indicating the task has been cancelled
    */
   protected volatile boolean cancelled = false;

   protected TaskStatistics statistics;

   /**
    * The thread assigned to execute this task.
    */
   protected Thread assignedThread = null;

   protected Throwable throwable;

   /**
    * Read by isDone() and get() without synchronization; the pool side changes it through
    * setTaskState.
    */
   protected volatile State taskState = State.NOT_SCHEDULED;

   /**
    * The Runnable that is executed on the pool thread for this task.
    */
   protected TaskPoolRunnable<V> taskRunnable = null;

   protected TaskManagerImpl taskManager = null;

   /**
    * A TaskImpl object that contains execution statistics and state.
    * 
    * @param taskManager
    *           The task manager that owns this task.
    * @param runnableTask
    *           The actual Callable task that gets executed.
    * @param taskName
    *           The name assigned to the task.
    */
   protected TaskImpl(TaskManagerImpl taskManager, Callable<V> runnableTask, String taskName)
   {
      this.taskManager = taskManager;
      this.runnableTask = runnableTask;
      this.taskName = taskName;

      statistics = new TaskStatistics(taskName);
   }

   public Throwable getThrowable()
   {
      return throwable;
   }

   protected void setThrowable(Throwable throwable)
   {
      this.throwable = throwable;
   }

   /**
    * The task callable.
    * 
    * @return the task assigned Callable instance
    */
   public Callable<V> getRunnableTask()
   {
      return runnableTask;
   }

   /**
    * The time that the task was started.
    * 
    * @return the task start time
    */
   public long getStartTime()
   {
      return startTime;
   }

   protected void setStartTime(long startTime)
   {
      this.startTime = startTime;
   }

   /**
    * The time that the task completed or was cancelled.
    * 
    * @return the task completion time
    */
   public long getEndTime()
   {
      return endTime;
   }

   protected void setEndTime(long endTime)
   {
      this.endTime = endTime;
   }

   /**
    * The current state of the task.
    * 
    * @return the current state of the task.
    */
   public State getTaskState()
   {
      return taskState;
   }

   /**
    * A completion notification method. This method accepts the specified return value object that can be obtained by calling the get method and wakes up
    * any waiting callers.
    * 
    * @param completionObject
    *           the Object that was returned by the executed task.
    */
   protected void taskCompleted(V completionObject)
   {
      // The result is stored before notifyAll so that woken waiters can read it. Waiters also
      // check taskState, so taskState must already be COMPLETED before this call, or get() throws
      // TimeoutException.
      this.completionObject = completionObject;

      synchronized (this)
      {
         notifyAll();
      }
   }

   /**
    * Sets the internal Thread.
    * 
    * @param thread
    *           the thread assigned to execute this task
    */
   protected void setAssignedThread(Thread thread)
   {
      assignedThread = thread;
   }

   protected Thread getAssignedThread()
   {
      return assignedThread;
   }

   public String toString()
   {
      return new StringBuilder("Task[").append(taskName).append("] - Callable Class[").append(runnableTask.getClass().getCanonicalName())
            .append("] Time Scheduled[").append(TaskUtilities.formatTimeStamp(scheduledTime)).append("] StartTime[")
            .append(TaskUtilities.formatTimeStamp(startTime)).append("] EndTime[").append(TaskUtilities.formatTimeStamp(endTime)).append("] State[")
            .append(taskState).append("] Completion Status[").append(completionCode).append("] CompletionObject[")
            .append(completionObject == null ? "null" : completionObject.toString()).append("] Throwable[")
            .append(throwable == null ? "null" : throwable.toString()).append("]").toString();

   }

   public TaskStatistics getStatistics()
   {
      return statistics;
   }

   protected void setStatistics(TaskStatistics statistics)
   {
      this.statistics = statistics;
   }

   /**
    * Attempts to cancel execution of this task through the task manager.
    * 
    * @param mayInterruptIfRunning
    *           true if the thread executing this task should be interrupted; otherwise, in-progress tasks are allowed to complete
    * 
    * @return false if the task could not be cancelled; true otherwise
    */
   public boolean cancel(boolean mayInterruptIfRunning)
   {
      return taskManager.cancel(this, mayInterruptIfRunning);
   }

   /**
    * Returns true if this task was cancelled.
    * 
    * @return true if this task was cancelled
    */
   public boolean isCancelled()
   {
      return cancelled;
   }

   protected void setCancelled(boolean cancelled)
   {
      this.cancelled = cancelled;
   }

   /**
    * Returns true if this task completed or was cancelled.
    * 
    * @return true if this task completed
    */
   public boolean isDone()
   {
      if (taskState.equals(State.COMPLETED) || taskState.equals(State.CANCELLED))
      {
         return true;
      }

      return false;
   }

   /**
    * Waits if necessary for the computation to complete, and then retrieves its result.
    * 
    * @return the computed result
    * @throws CancellationException
    *            if the computation was cancelled
    * @throws ExecutionException
    *            if the computation threw an exception
    * @throws InterruptedException
    *            if the current thread was interrupted while waiting
    */
   public V get()
      throws InterruptedException, ExecutionException
   {
      try
      {
         // A timeout of 0 makes Object.wait block with no limit, so this waits until the task
         // completes; a TimeoutException is not expected, and would be rethrown unchecked.
         return get(0, TimeUnit.MILLISECONDS);
      }
      catch (TimeoutException e)
      {
         throw new RuntimeException("Timeout occured");
      }
   }

   /**
    * Waits if necessary for at most the given time for the computation to complete, and then retrieves its result, if available.
    * 
    * @param timeout
    *           the maximum time to wait
    * @param unit
    *           the time unit of the timeout argument
    * @return the computed result
    * @throws CancellationException
    *            if the computation was cancelled
    * @throws ExecutionException
    *            if the computation threw an exception
    * @throws InterruptedException
    *            if the current thread was interrupted while waiting
    * @throws TimeoutException
    *            if the wait timed out
    */
   public V get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException
   {

      // A cancelled task fails immediately, even if a result has already been stored.
      if (cancelled)
      {
         throw new CancellationException(new StringBuilder("Task ").append(taskName).append(" was cancelled").toString());
      }

      if (!taskState.equals(State.COMPLETED))
      {
         // Only a timeout of 0 waits with no limit: one shorter than a millisecond waits one.
         long millis = unit.toMillis(timeout);
         if (millis == 0L && timeout > 0L)
            millis = 1L;
         synchronized (this)
         {
            // The state is checked again under the monitor that taskCompleted notifies on, so a
            // completion is either seen here or wakes the wait. A timed wait is a single one, a
            // spurious wake-up counting as a timeout; with no limit it waits again.
            while (!taskState.equals(State.COMPLETED) && !cancelled)
            {
               wait(millis);
               if (millis > 0L)
                  break;
            }
         }

         if (cancelled)
         {
            throw new CancellationException(new StringBuilder("Task ").append(taskName).append(" was cancelled").toString());
         }

         // If the task did not complete in the timeout period throw a Timeout otherwise get the result
         if (!taskState.equals(State.COMPLETED))
         {
            throw new TimeoutException("Timeout waiting for Task to Complete");
         }

      }

      // A task that threw is reported as an ExecutionException carrying the recorded throwable,
      // rather than returning a null result.
      if (completionCode.equals(CompletionStatus.TASK_THREW_EXCEPTION))
      {
         throw new ExecutionException("Callable Task Threw and Exception", throwable);
      }

      return completionObject;
   }

   public CompletionStatus getCompletionCode()
   {
      return completionCode;
   }

   public String getName()
   {
      return taskName;
   }

   public void setCompletionCode(CompletionStatus completionCode)
   {
      this.completionCode = completionCode;
   }

   public void setTaskState(State taskState)
   {
      this.taskState = taskState;
   }

   public long getScheduledTime()
   {
      return scheduledTime;
   }

   public void setScheduledTime(long scheduledTime)
   {
      this.scheduledTime = scheduledTime;
   }

   protected TaskPoolRunnable<V> getTaskRunnable()
   {
      return taskRunnable;
   }

   protected void setTaskRunnable(TaskPoolRunnable<V> taskRunnable)
   {
      this.taskRunnable = taskRunnable;
   }
}
