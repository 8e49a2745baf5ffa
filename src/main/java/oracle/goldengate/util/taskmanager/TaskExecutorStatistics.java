package oracle.goldengate.util.taskmanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TaskExecutorStatistics contains data about tasks since the inception of the task manager. It also contains merged task statistics that help to analyze
 * the patterns over the entire reporting cycle. Individual task statistics are merged per task name for the life of a given TaskManager process. Other
 * statistics include Thread Pool management.
 */
public class TaskExecutorStatistics
{
   /**
    * The TaskExecutor that provides the runtime pool management. It is used for the pool status data.
    */
   private TaskExecutor executor;
   private TaskResourceManager resourceManager;
   /*
    * Statistics for Task Name that ran longest
    */
   private String longestExecuteName;
   private String longestQueuingName;

   /**
    * Statistics for Time of the longest running task
    */
   private AtomicLong longestExecuteTime = new AtomicLong();
   private AtomicLong longestQueuingTime = new AtomicLong();

   /**
    * Maximum number of tasks that were in the queue waiting direct handoff to a thread in the pool
    */
   private int maxQueueDepth;
   /**
    * A cache of the merged TaskStatistics. The key to this Map is the taskname.
    */
   private Map<String, TaskStatistics> taskStats = new ConcurrentHashMap<String, TaskStatistics>();

   /**
    * The number of tasks executed since the TaskManager was started.
    */
   private AtomicInteger tasksExecuted = new AtomicInteger();

   /**
    * The number of tasks scheduled, completed or cancelled since the TaskManager was started.
    */
   private AtomicInteger tasksScheduled = new AtomicInteger();

   /**
    * The number of tasks scheduled and failed since the TaskManager was started.
    */
   private AtomicInteger tasksScheduledFailed = new AtomicInteger();

   /**
    * The number of future tasks scheduled since the TaskManager was started.
    */
   private AtomicInteger futureTasksScheduled = new AtomicInteger();

   /**
    * The number of tasks placed on the queue since the TaskManager was started.
    */
   private AtomicInteger tasksQueued = new AtomicInteger();

   /**
    * The number of tasks that failed since the TaskManager was started.
    */
   private AtomicInteger tasksFailed = new AtomicInteger();

   /**
    * The number of tasks that where cancelled since the TaskManager was started.
    */
   private AtomicInteger tasksCancelled = new AtomicInteger();

   /**
    * The number of times the Queue was full since the TaskManager was started.
    */
   private AtomicInteger timesQueueFull = new AtomicInteger();

   /**
    * The number times a thread in the pool died.
    */
   private AtomicInteger deadPoolThreads = new AtomicInteger();

   /**
    * The total time spent queuing tasks.
    */
   private AtomicLong totalQueuingTime = new AtomicLong();

   /**
    * The total of the queue depth for all queued tasks since the TaskManager was started. A ratio of this value to the tasksScheduled gives an average queue
    * depth.
    */
   private AtomicLong accumulatedQueueDepth = new AtomicLong();

   /**
    * The high water mark of the queue depth.
    */
   private AtomicInteger queueDepthHWM = new AtomicInteger();

   /**
    * Construct a TaskExecutorStatistics object and saves the instance of the TaskExecutor and TaskResourceManager for statistics generation.
    * 
    * @param executor
    *           The task executor instance
    * @param resourceManager
    *           The Task Resource Manager
    */
   public TaskExecutorStatistics(TaskExecutor executor, TaskResourceManager resourceManager)
   {
      this.executor = executor;
      this.resourceManager = resourceManager;
   }

   /**
    * Returns a listing of all threads in the pool as provided by the executor.
    * 
    * @return the listing of threads in the pool.
    */
   public String dumpAllThreadsInPool()
   {
      return executor.dumpAllThreadsInPool();
   }

   /**
    * The approximate number of threads that are actively executing tasks.
    * 
    * @return the number of threads
    */
   public int getActiveThreadCount()
   {
      return executor.getActiveCount();
   }

   /**
    * The core number of threads of the pool.
    * 
    * @return the number of core threads in the pool
    */
   public int getCorePoolSize()
   {
      return executor.getCorePoolSize();
   }

   /**
    * The current number of threads in the pool.
    * 
    * @return the number of threads in the pool
    */
   public int getCurrentPoolSize()
   {
      return executor.getPoolSize();
   }

   /**
    * The name of the task that has that executed the longest since the start of the TaskManager.
    * 
    * @return the longest task execution name
    */
   public String getLongestExecuteName()
   {
      return longestExecuteName;
   }

   /**
    * The time for the longest running task.
    * 
    * @return the longest task execution time
    */
   public long getLongestExecuteTime()
   {
      return longestExecuteTime.get();
   }

   /**
    * The name of the task that waited the longest in the queue since the start of the TaskManager.
    * 
    * @return the longest task the queued the longest name
    */
   public String getLongestQueingName()
   {
      return longestQueuingName;
   }

   /**
    * The time for the task that waited the longest in the queue.
    * 
    * @return the time of the task that waited the longest in the queue
    */
   public long getLongestQueingTime()
   {
      return longestQueuingTime.get();
   }

   /**
    * The maximum allowed number of threads in the pool
    * 
    * @return the maximum number of threads in the pool
    */
   public int getMaxPoolSize()
   {
      return executor.getMaximumPoolSize();
   }

   /**
    * The maximum number of threads that were in the pool since the inception of the TaskManager.
    * 
    * @return the the high water mark on the thread pool size.
    */
   public int getPoolSizeHWM()
   {
      return executor.getLargestPoolSize();
   }

   /**
    * The maximum number of tasks that were in the queue waiting direct handoff to a thread in the pool.
    * 
    * @return the maximum queue depth
    */
   public int getMaxQueueDepth()
   {
      return maxQueueDepth;
   }

   /**
    * The number of tasks executed.
    * 
    * @return the number of tasks executed
    */
   public int getNumberOfTasksExecuted()
   {
      return tasksExecuted.get();
   }

   /**
    * The number of tasks scheduled, completed or cancelled since the TaskManager was started.
    * 
    * @return the number of scheduled tasks
    */
   public int getNumberOfTasksScheduled()
   {
      return tasksScheduled.get();
   }

   /**
    * The number of future tasks scheduled since the TaskManager was started.
    * 
    * @return the number of scheduled future tasks
    */
   public int getNumberOfFutureTasksScheduled()
   {
      return futureTasksScheduled.get();
   }

   /**
    * The current queue depth.
    * 
    * @return the queue depth
    */
   public int getQueueDepth()
   {
      return executor.getQueueDepth();
   }

   /**
    * The number of times the Queue was full since the TaskManager was started.
    * 
    * @return the times the queue was full
    */
   public int getTimesQueueFull()
   {
      return timesQueueFull.get();
   }

   public int getNumberOfTasksFailed()
   {
      return tasksFailed.get();
   }

   public int getNumberOfTasksCancelled()
   {
      return tasksCancelled.get();
   }

   public int getNumberOfTasksScheduledFailed()
   {
      return tasksScheduledFailed.get();
   }

   public int getTimesTaskQueued()
   {
      return tasksQueued.get();
   }

   protected void accumulateTaskData(TaskStatistics taskStatistics)
   {
      // Statistics are merged per task name; the first sample for a name is copied into a new
      // TaskStatistics, and later samples for that name are accumulated into it. Of two threads
      // reporting a new name at the same moment, the later one accumulates into the first's entry.
      TaskStatistics stat = taskStats.get(taskStatistics.getTaskName());
      if (stat == null)
      {
         stat = new TaskStatistics(taskStatistics);
         TaskStatistics first = taskStats.putIfAbsent(stat.getTaskName(), stat);
         if (first != null)
         {
            first.accumulate(taskStatistics);
         }
      }
      else
      {
         stat.accumulate(taskStatistics);
      }
   }

   public int incrementTasksExecuted()
   {
      return tasksExecuted.incrementAndGet();
   }

   public int incrementTasksScheduled()
   {
      return tasksScheduled.incrementAndGet();
   }

   public int incrementFutureTasksScheduled()
   {
      return futureTasksScheduled.incrementAndGet();
   }

   public int incrementTimesQueueFull()
   {
      return timesQueueFull.incrementAndGet();
   }

   public int incrementTasksFailed()
   {
      return tasksFailed.incrementAndGet();
   }

   public int incrementTasksCancelled()
   {
      return tasksCancelled.incrementAndGet();
   }

   public int incrementTasksScheduledFailed()
   {
      return tasksScheduledFailed.incrementAndGet();
   }

   public int incrementTasksQueued()
   {
      return tasksQueued.incrementAndGet();
   }

   public int getDeadPoolThreads()
   {
      return deadPoolThreads.get();
   }

   public int incrementDeadPoolThreads()
   {
      return deadPoolThreads.incrementAndGet();
   }

   public long getTotalQueuingTime()
   {
      return totalQueuingTime.get();
   }

   public long getAverageQueuingTime()
   {
      // Returns 0 before anything has been scheduled, which avoids division by zero. Integer
      // division truncates, so a total of 10 across 4 scheduled tasks reports 2.
      int scheduled = tasksScheduled.get();   // read once, as a reset may come in between
      if (scheduled == 0)
      {
         return 0;
      }
      return totalQueuingTime.get() / scheduled;
   }

   public long addToQueuingTime(long time)
   {
      return totalQueuingTime.addAndGet(time);
   }

   public long getAverageQueueDepth()
   {
      int scheduled = tasksScheduled.get();
      if (scheduled == 0)
      {
         return 0;
      }

      // Averages over tasksScheduled, as the field comment describes, not over tasksQueued. An
      // accumulated depth of 7 over 3 scheduled tasks reports 2.
      return accumulatedQueueDepth.get() / scheduled;

   }

   public long addToQueueDepth(int val)
   {
      return accumulatedQueueDepth.addAndGet(val);
   }

   public int getQueueDepthHWM()
   {
      return queueDepthHWM.get();
   }

   /**
    * Raises the high water mark only. A value at or below the current mark leaves it unchanged.
    */
   public void setQueueDepthHWM(int val)
   {
      boolean success = false;
      // compareAndSet retry loop. If another thread changes the mark between the read and the set,
      // the loop rereads it and compares again, so a lower value can never overwrite a higher one.
      while (!success)
      {
         int current = queueDepthHWM.get();
         if (val > current)
         {
            success = queueDepthHWM.compareAndSet(current, val);
         }
         else
         {
            success = true;
         }
      }
   }

   /**
    * Returns a String representation of all TaskManager Statistics. The data represents a snapshot in time.
    * 
    * @return the a String representation of all TaskManager Statistics
    * 
    * @see TaskExecutorStatistics#dumpAllThreadsInPool()
    */
   public String getExecutorStatistics()
   {
      StringBuilder sb = new StringBuilder();

      sb.append("\nTask Executor Statistics");

      // Every label is padded to the same width so the values line up in a column.
      sb.append("\n\tTotal Tasks Scheduled ......................: ").append(TaskUtilities.format(tasksScheduled.get()));

      sb.append("\n\tTotal Tasks Executed .......................: ").append(TaskUtilities.format(tasksExecuted.get()));
      sb.append("\n\tTotal Task Schedule Failed .................: ").append(TaskUtilities.format(tasksScheduledFailed.get()));
      sb.append("\n\tTotal Future Tasks Scheduled ...............: ").append(TaskUtilities.format(futureTasksScheduled.get()));
      sb.append("\n\tTotal Tasks Queued .........................: ").append(TaskUtilities.format(tasksQueued.get()));
      sb.append("\n\tTotal Tasks Failed  ........................: ").append(TaskUtilities.format(tasksFailed.get()));
      sb.append("\n\tTotal Tasks Cancelled ......................: ").append(TaskUtilities.format(tasksCancelled.get()));
      sb.append("\n\tTimes Queue Full ...........................: ").append(TaskUtilities.format(timesQueueFull.get()));
      sb.append("\n\tTotal Dead Pool Threads ....................: ").append(TaskUtilities.format(deadPoolThreads.get()));
      sb.append("\n\tTotal Queuing Time .........................: ").append(TaskUtilities.format(totalQueuingTime.get()));
      sb.append("\n\tMax Queue Depth ............................: ").append(TaskUtilities.format(maxQueueDepth));
      sb.append("\n\tAccumulated Queue Depth ....................: ").append(TaskUtilities.format(accumulatedQueueDepth.get()));
      sb.append("\n\tQueue Depth HWM ............................: ").append(TaskUtilities.format(queueDepthHWM.get()));
      sb.append("\n\tLongest Executing Task .....................: ").append(longestExecuteName);
      sb.append("\n\tLongest Executing Time(ms) .................: ").append(TaskUtilities.format(longestExecuteTime.get()));
      sb.append("\n\tLongest Queuing Task .......................: ").append(longestQueuingName);
      sb.append("\n\tLongest Queuing Time(ms) ...................: ").append(TaskUtilities.format(longestQueuingTime.get()));

      sb.append("\nTask Statistics");

      // The map is a ConcurrentHashMap, so iterating here does not throw
      // ConcurrentModificationException while tasks are still reporting. Entries added during the
      // dump may or may not appear.
      for (TaskStatistics stat : taskStats.values())
      {
         sb.append("\n\t  Task Name ................................: ").append(stat.getTaskName());
         sb.append("\n\t  Times Executed ...........................: ").append(TaskUtilities.format(stat.getExecuteCount()));
         // Elapsed and CPU times are divided by 1,000,000 to turn nanoseconds into milliseconds.
         // For example, 2,500,000 ns prints as 2.
         sb.append("\n\t  Total Elapsed Time(ms) ...................: ").append(TaskUtilities.format(stat.getElapsedTime() / 1000000L));
         sb.append("\n\t  Total CPU Time(ms) .......................: ").append(TaskUtilities.format(stat.getElapsedCPU() / 1000000L));
         sb.append("\n\t  Total Wait Count .........................: ").append(TaskUtilities.format(stat.getWaitCount()));
         sb.append("\n\t  Total Wait Time(ms) ......................: ").append(TaskUtilities.format(stat.getWaitTime()));
         sb.append("\n\t  Total Block Count ........................: ").append(TaskUtilities.format(stat.getBlockCount()));
         sb.append("\n\t  Total Block Time(ms) .....................: ").append(TaskUtilities.format(stat.getBlockTime()));
         sb.append("\n\t  Total Bytes Allocated ....................: ").append(TaskUtilities.format(stat.getAllocatedBytes()));
         sb.append("\n\t  Total Exceptions Thrown ..................: ").append(TaskUtilities.format(stat.getExceptionCount()));
         sb.append("\n");
      }

      return sb.toString();
   }

   /**
    * Clears only the fields listed below. tasksScheduled is reset here, but futureTasksScheduled,
    * the queuing longest-name and time, and queueDepthHWM keep their values.
    */
   public void resetStatistics()
   {
      // Longest execution task statistics
      longestExecuteName = "";
      longestExecuteTime.set(0L);
      maxQueueDepth = 0;

      taskStats.clear();

      tasksExecuted.set(0); // Number of tasks submitted that have completed execution
      tasksScheduled.set(0); // Number of tasks scheduled
      tasksScheduledFailed.set(0); // Number of tasks scheduled that failed
      tasksQueued.set(0); // Number of tasks placed on queue
      tasksFailed.set(0); // Number of tasks submitted that failed
      tasksCancelled.set(0); // Number of tasks cancelled
      timesQueueFull.set(0); // Number of times the Queue was full
      deadPoolThreads.set(0); // Number of threads that were lost
      totalQueuingTime.set(0L); // Total time all tasks spent waiting for execution
      accumulatedQueueDepth.set(0L); // total accumulated queue depth
   }

   public double getPoolCPUUsageHWM()
   {
      // Scales the ratio from the executor to a percentage; 0.42 becomes 42.0.
      return executor.getTotalCPUUsageHWM() * 100.0;
   }

   public long getPoolCPUTimeDeltaHWM()
   {
      // The executor's value is divided by 1,000,000, nanoseconds to milliseconds.
      return executor.getTotalCPUDeltaHWM() / 1000000L;
   }

   /**
    * Whether dynamic management of the pool is enabled.
    *
    * @return true if dynamic management is enabled
    */
   public boolean isDynamicManagementEnable()
   {
      return resourceManager.isEnableDynamicManagement();
   }

   /**
    * Maximum CPU Utilization ratio allowed for the current process, as provided by the Task Resource Manager.
    * 
    * @return the double ratio of CPU utilization
    */
   public double getCPUUsageRatioLimit()
   {
      return resourceManager.getRatioLimit();
   }

   /**
    * The time when the last thread was added to the pool.
    * 
    * @return the the time when the last thread was added to the pool
    */
   public String getLastCoreIncrease()
   {
      return TaskUtilities.formatTimeStamp(resourceManager.getLastCoreIncrease(), "HH:mm:ss");
   }

   /**
    * The CPU Utilization recorded when a thread was last added to the pool.
    * 
    * @return the CPU Utilization at the time a thread was added to the pool
    */
   public double getLastIncreaseUsageHWM()
   {
      return resourceManager.getUsageHWM() * 100.0;
   }

   /**
    * The number of times the pool has increased in size.
    * 
    * @return the times the Thread Pool had an additional thread added.
    */
   public int getTimesPoolExpanded()
   {
      return resourceManager.getTimesPoolExpanded();
   }

   /**
    * The number of times the pool has decreased in size.
    * 
    * @return the times the Thread Pool has contracted.
    */

   public int getTimesPoolContracted()
   {
      return resourceManager.getTimesPoolContracted();
   }

   /**
    * The number of times since the inception of the TaskManager where a Thread Pool expansion event was skipped due to a low workload.
    * 
    * @return Number of Task Management cycles that were skipped due to a low workload
    * 
    */
   public int getSkipInsufficientLoad()
   {
      return resourceManager.getSkipInsufficientLoad();
   }

   /**
    * The number of times since the inception of the TaskManager where a Thread Pool expansion event was skipped due to the fact the CPU Utilization was
    * at the maximum ratio.
    * 
    * @return Number of Task Management cycles that were skipped due to a high CPU Utilization
    * 
    */
   public int getSkipAtMaxRatio()
   {
      return resourceManager.getSkipAtMaxRatio();
   }

   /**
    * The number of times since the inception of the TaskManager where a Thread Pool expansion event was skipped due to the fact that the max pool size
    * threshold was reached.
    * 
    * @return Number of Task Management cycles that were skipped max pool size threshold was reached
    * 
    */
   public int getSkipAtMaxSize()
   {
      return resourceManager.getSkipAtMaxSize();
   }

   public int getExcessThreadCount()
   {
      return resourceManager.getExcessThreadCount();
   }

   /**
    * Conditionally sets the longest running task in time to the provided time if the old time passed in the method is still accurate.
    * 
    * @param time
    *           The value that indicates current longest task running time
    * @param name
    *           The name of the task
    * @param oldTime
    *           The old value that we think is still valid
    * @return true of the longest time value has changed.
    */
   public synchronized boolean setLongestExecute(long time, String name, long oldTime)
   {

      // The new time is stored only if the current value still equals oldTime. If another thread
      // has already replaced it, this returns false and the caller must reread and retry. The
      // method is synchronized so that the name is updated together with the time.
      if (longestExecuteTime.compareAndSet(oldTime, time))
      {
         longestExecuteName = name;
         return true;
      }

      return false;

   }

   /**
    * Conditionally sets the longest queuing task in time to the provided time if the old time passed in the method is still accurate.
    * 
    * @param time
    *           The value that indicates current longest task queuing time
    * @param name
    *           The name of the task
    * @param oldTime
    *           The old value that we think is still valid
    * @return true of the longest time value has changed.
    */
   public synchronized boolean setLongestQueuing(long time, String name, long oldTime)
   {

      // Same conditional update as setLongestExecute, applied to queue wait time.
      if (longestQueuingTime.compareAndSet(oldTime, time))
      {
         longestQueuingName = name;
         return true;
      }

      return false;

   }
}
