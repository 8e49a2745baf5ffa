/*
 * A ThreadPoolExecutor that is also its own thread factory and uncaught-exception handler, so
 * every worker is a TaskPoolThread recorded in poolThreads. beforeExecute attaches each
 * TaskPoolRunnable to its thread and marks it NOT_STARTED. afterExecute feeds timings into teStats
 * and the task manager, then detaches the runnable. That attachment is what checkForOverdueTasks
 * and dumpAllThreadsInPool read to inspect running work. measureUsage sums per-thread CPU figures
 * into totals and high-water marks. Both hooks cast their arguments, so only TaskPoolRunnable work
 * and TaskPoolThread workers are handled.
 */
package oracle.goldengate.util.taskmanager;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TaskExecutor handles the threads and the queues. It works with
 * ThreadPoolExecutor (thread pooling) and a BlockingQueue (task queuing).
 * It also tracks per thread CPU usage and task execution statistics.
 */
public class TaskExecutor extends ThreadPoolExecutor implements ThreadFactory, Thread.UncaughtExceptionHandler
{
    private static final Logger logger = LoggerFactory.getLogger(TaskExecutor.class);
    
    /**
     * Incremented once per created thread and never decremented here, so thread numbers start at 1
     * and are not reused when threads leave.
     */
    private int threadCount = 0;
    /**
     * Guarded by its own monitor in newThread, removePoolThread and checkForOverdueTasks.
     */
    private List<TaskPoolThread> poolThreads;
    private BlockingQueue<Runnable> workQueue;
    /**
     * Null until setTaskExecutorStatistics is called; every use checks for null first.
     */
    private TaskExecutorStatistics teStats;
    private TaskManagerImpl taskMgr;

    // Per thread CPU timer
    private TaskTimer cpuTimer = new TaskTimer();

    /**
     * Recomputed on each measureUsage pass; the two HWM fields below only ever grow.
     */
    private long totalCPUDelta = 0;
    private double totalCPUUsage = 0;
    private double totalCPUUsageHWM = 0;
    private long totalCPUDeltaHWM = 0;
    
    protected TaskExecutor(int corePoolSize, int maximumPoolSize,
                           long keepAliveTime, BlockingQueue<Runnable> workQueue,
                           boolean preStartThreads, TaskManagerImpl taskMgr)
    {
        // keepAliveTime is always taken in seconds.
        super (corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);

        poolThreads = new ArrayList<>();

        setThreadFactory(this);
        this.workQueue = workQueue;
        this.taskMgr = taskMgr;

        int startedThreads = 0;

        if (preStartThreads)
        {
            // Prestarted threads are created through newThread, so they are numbered and listed
            // like any other worker.
            startedThreads = this.prestartAllCoreThreads();
            logger.info(new StringBuilder("Task Executor Initializing, Pre-Starting ")
                                .append(startedThreads).append(" Threads").toString());

            try
            {
                // Pauses 100 ms after prestarting; an interrupt only ends the pause early.
                Thread.sleep(100);
            }
            catch(InterruptedException e)
            {
                // ignore
            }
        }
        else
        {
             logger.info("Task Executor Initializing");
        }

        // With a keep-alive, core threads may also time out, so an idle pool can shrink to zero.
        // ThreadPoolExecutor throws IllegalArgumentException if core timeout is enabled with a
        // zero keep-alive, which the else branch avoids.
        if (keepAliveTime > 0)
        {
            this.allowCoreThreadTimeOut(true);
        }
        else
        {
            this.allowCoreThreadTimeOut(false);
        }
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable)
    {
        super.beforeExecute(thread, runnable);
       
        TaskPoolRunnable<?> poolRunnable = (TaskPoolRunnable<?>) runnable;
        TaskPoolThread poolThread = (TaskPoolThread) thread;
        Task<?> task = poolRunnable.getTask();

        // For a cancelled task the state is set and the method returns without attaching the
        // runnable or counting it. The executor still calls the runnable's run afterwards, because
        // beforeExecute returned normally.
        if(task.isCancelled())
        {
            ((TaskImpl<?>)task).setTaskState(Task.State.CANCELLED);
            logger.debug(new StringBuilder("beforeExecute Aborted due to cancel for ")
                                 .append(poolRunnable.getTaskName()).toString());
            return;
        }

        logger.debug(new StringBuilder("In BeforeExecute for ").append(poolRunnable.getTaskName()).toString());
        // Attaching the runnable is what lets checkForOverdueTasks and dumpAllThreadsInPool find
        // work in progress.
        poolThread.setCurrentRunnable(runnable);
        ((TaskImpl<?>)poolRunnable.getTask()).setTaskState(Task.State.NOT_STARTED);
        poolThread.incrementTaskCount();
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable)
    {
        super.afterExecute(runnable, throwable);

        TaskPoolRunnable<?> poolRunnable = (TaskPoolRunnable<?>) runnable;
        // afterExecute runs on the worker that just executed the task, so the current thread is
        // that TaskPoolThread.
        TaskPoolThread poolThread = (TaskPoolThread) Thread.currentThread();

        String taskClass = poolRunnable.getTask().getRunnableTask().getClass().getName();

        long queuingTime = poolRunnable.getEnqueuedTime();
        Task<?> task = poolRunnable.getTask();

        // A cancelled task is taken off its thread too, before the early return.
        if(task.isCancelled())
        {
            poolThread.setCurrentRunnable(null);
            ((TaskImpl<?>)task).setTaskState(Task.State.CANCELLED);
            logger.debug(new StringBuilder("afterExecute Aborted due to cancel for ")
                                 .append(poolRunnable.getTaskName()).toString());
            return;
        }

        logger.debug(new StringBuilder("In AfterExecute for ").append(poolRunnable.getTaskName()).toString());

        if(logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder("Execution Complete for ").append(taskClass)
                                 .append(", ElapsedTime[")
                                 .append(TaskUtilities.format(poolRunnable.getElapsedTime(), 5))
                                 .append("ms] CPU Time[")
                                 .append(TaskUtilities.format(poolRunnable.getElapsedCPUNanos()))
                                 .append("ns] Enqueue Time[")
                                 .append(TaskUtilities.format(poolRunnable.getEnqueuedTime()))
                                 .append("ms] Wait Count[")
                                 .append(TaskUtilities.format(poolRunnable.getTaskWaitCount()))
                                 .append("] Wait Time[")
                                 .append(TaskUtilities.format(poolRunnable.getTaskWaitTime()))
                                 .append("ms] Block Count[")
                                 .append(TaskUtilities.format(poolRunnable.getTaskBlockCount()))
                                 .append("] Block Time[")
                                 .append(TaskUtilities.format(poolRunnable.getTaskBlockTime()))
                                 .append("ms]").toString());
        }

        if (teStats != null)
        {
            teStats.incrementTasksExecuted();

            // Is this task the longest to date
            long oldXTime;

            // Retries until the stored longest time is at least this one or setLongestExecute
            // succeeds against the value read. For example, with 40 stored and this task at 55,
            // set(55, cls, 40) is tried. If it returns false and a reread shows 70, then 55 > 70
            // fails and the loop exits.
            do
            {
                oldXTime = teStats.getLongestExecuteTime();
            }
            while (poolRunnable.getElapsedTime() > oldXTime && 
                   !teStats.setLongestExecute((long) poolRunnable.getElapsedTime(), taskClass, oldXTime));

            // Is this task the one waiting the longest to to be executed to date
            long oldQTime;

            // Same retry pattern as above, applied to the longest queuing time.
            do
            {
                oldQTime = teStats.getLongestQueingTime();
            }
            while (queuingTime > oldQTime && 
                   !teStats.setLongestQueuing(queuingTime, taskClass, oldQTime));
        }

        // Update task manager task statistics with data from this task
        TaskStatistics taskStatistics = task.getStatistics();
        // Runs for every task that was not cancelled, whether or not teStats is set.
        taskMgr.accumulateTaskData(taskStatistics);

        // An exception recorded by the task itself counts as a failed task.
        if(task.getThrowable() != null)
        {
            logger.error(new StringBuilder("Task ").append(task.getName()).append(" threw an exception").toString(), task.getThrowable());
            if (teStats != null)
            {
                teStats.incrementTasksFailed();
            }
        }

        // An exception that escaped run, as passed in by ThreadPoolExecutor, is only logged and
        // not counted as a failure.
        if (throwable != null)
        {
            logger.error(new StringBuilder("Task ").append(task.getName()).append(" encountered an unhandled exception").toString(), throwable);
        }

        // Task has finished remove it from the thread
        poolThread.setCurrentRunnable(null);
    }

    /**
     * ThreadPoolExecutor calls this whenever it adds a worker. The pre-increment gives the first
     * thread number 1.
     */
    @Override
    public Thread newThread(Runnable r)
    {
        TaskPoolThread thd = new TaskPoolThread(r, ++threadCount, this);

        // A worker dying from an uncaught exception is reported to the task manager through
        // uncaughtException below.
        thd.setUncaughtExceptionHandler(this);

        synchronized (poolThreads)
        {
            poolThreads.add(thd);
        }

        logger.info(new StringBuilder("New Thread Added to the pool, Name[")
                            .append(thd.getName())
                            .append(":")
                            .append(thd.getId())
                            .append("]")
                            .toString());

        return thd;
    }

    /**
     * Drops the thread from the tracked set and logs its task count and total CPU time.
     */
    protected void removePoolThread(TaskPoolThread thd)
    {
        synchronized (poolThreads)
        {
            poolThreads.remove(thd);
        }

        // Converts the thread's CPU time to milliseconds; the cast drops any fraction.
        long cpuUsage = (long)(cpuTimer.getThreadCPUTime(thd.getId()) / TaskTimer.NANOS_PER_MILLI);

        logger.info(new StringBuilder("Thread[")
                            .append(thd.getName())
                            .append(":")
                            .append(thd.getId())
                            .append("] Removed from the pool.")
                            .append(" Tasks Executed[")
                            .append(thd.getTaskCount())
                            .append("] CPU Usage[")
                            .append(cpuUsage)
                            .append("]")
                            .toString());
    }

    /**
     * Warns once per running task whose current elapsed time exceeds millis. The overdue flag set
     * below stops later checks from warning about the same task again.
     */
    protected void checkForOverdueTasks(long millis)
    {
        logger.debug("Checking for Overdue Tasks");

        // Check all the threads in the pool, as they are now: the list may change meanwhile
        TaskPoolThread[] threads;
        synchronized (poolThreads)
        {
            threads = this.poolThreads.toArray(new TaskPoolThread[0]);
        }
        for (TaskPoolThread poolThread : threads)
        {
            // Idle or dead threads are skipped, since only an attached runnable is being timed.
            if (poolThread.isAlive() && poolThread.getCurrentRunnable() != null)
            {
                TaskPoolRunnable<?> runnable = (TaskPoolRunnable<?>) poolThread.getCurrentRunnable();
                runnable.accumulateTimers();

                if (!runnable.isTaskOverdue() && runnable.getCurrentElapsedTime() > millis)
                {
                    runnable.setTaskOverdue(true);
                    
                    logger.warn(new StringBuilder("Task ").append(runnable.getTaskName())
                                        .append(" in thread ")
                                        .append(runnable.getThreadName())
                                        .append(" has exceeded execution time of ")
                                        .append(TaskUtilities.format(millis))
                                        .append(", executing for ")
                                        .append(TaskUtilities.format(runnable.getCurrentElapsedTime()))
                                        .append("ms")
                                        .toString());
                }
            }
        }
    }

    /**
     * Determine how much cpu time is being consumed in each active thread of TPE
     */
    protected void measureUsage()
    {
        // Totals are reset each pass, so they reflect only the threads measured in this call.
        this.totalCPUDelta = 0;
        this.totalCPUUsage = 0;

        // The CPU count is used only for the relative percentage in the debug log.
        int numCpus = Runtime.getRuntime().availableProcessors();

        try
        {
            // Iterates the live list without the lock. If a ConcurrentModificationException
            // interrupts the pass, the totals hold only the threads measured so far and the
            // high-water marks are left unchanged.
            for (TaskPoolThread poolThread : this.poolThreads)
            {
                if (poolThread.isAlive())
                {
                    poolThread.calculateUsage();

                    this.totalCPUDelta += poolThread.getCpuDelta();
                    this.totalCPUUsage += poolThread.getCpuUsage();

                    if (logger.isDebugEnabled())
                    {
                        logger.debug(new StringBuilder("Current CPU Usage for Thread[")
                            .append(poolThread.getName())
                            .append(":")
                            .append(poolThread.getId())
                            .append("] Delta[")
                            .append(TaskUtilities.format(poolThread.getCpuDelta() / 1000000))
                            .append("] Percent[")
                            .append(TaskUtilities.format(poolThread.getCpuUsage() * 100, 2))
                            .append("%]")
                            .toString());
                    }
                }
            }
        }
        catch (ConcurrentModificationException e)
        {
            // the set of pool threads changed while iterating
            return;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder("Total CPU Usage for all ")
                                .append(this.poolThreads.size())
                                .append(" threads: Delta[")
                                .append(TaskUtilities.format(this.totalCPUDelta / 1000000))
                                .append("] Absolute[")
                                .append(TaskUtilities.format(this.totalCPUUsage * 100, 2))
                                .append("%] Relative[")
                                .append(TaskUtilities.format((this.totalCPUUsage * 100) / numCpus, 2))
                                .append("%]")
                                .toString());
        }

        // Reached only after a full pass, so the high-water marks never take a partial sum.
        if (this.totalCPUUsage > this.totalCPUUsageHWM)
        {
            this.totalCPUUsageHWM = this.totalCPUUsage;
        }

        if (this.totalCPUDelta > this.totalCPUDeltaHWM)
        {
            this.totalCPUDeltaHWM = this.totalCPUDelta;
        }
    }

    public String dumpAllThreadsInPool()
    {
        // Parse our set of threads to get a picture of what is currently being
        // executed - this is not a perfect picture, as things change every
        // millisecond but it will be close enough for our purpose
        StringBuilder sb = new StringBuilder();
        sb.append("*** Dumping Tasks Currently Executing in the Thread Pool ***\n");
        
        try
        {
            // Running tasks are listed first, each with its thread's stack trace, followed by a
            // snapshot of queued tasks.
            for (TaskPoolThread poolThread : this.poolThreads)
            {
                if(poolThread.isAlive() && poolThread.getCurrentRunnable() != null)
                {
                    TaskPoolRunnable<?> runnable = (TaskPoolRunnable<?>) poolThread.getCurrentRunnable();
                    runnable.accumulateTimers();

                    sb.append("\nTask Name: ").append(runnable.getTaskName());
                    sb.append("\n  Start Time: ").append(TaskUtilities.formatTimeStamp(runnable.getTaskStartTime(), "hh:mm:ss.SSS"));
                    sb.append("\n  Enqueue Time: ").append(TaskUtilities.formatTimeStamp(runnable.getTimeEnqueued(), "hh:mm:ss.SSS"));
                    sb.append("\n  Elapsed Time: ").append(TaskUtilities.format(runnable.getCurrentElapsedTime())).append(" ms");
                    sb.append("\n  Elapsed CPU: ").append(TaskUtilities.format(runnable.getElapsedCPU(), 3)).append(" ms");
                    sb.append("\n  Pool Thread: ").append(runnable.getThreadName());
                    sb.append("\n").append(TaskUtilities.formatStackTrace(runnable.getThread()));
                }
            }

            // toArray takes a snapshot, so tasks queued or taken during the dump do not affect the
            // loop.
            Object runnables[] = this.workQueue.toArray();
            
            if(runnables.length > 0)
            {
                sb.append("\n\n*** Dumping Tasks Queued for Execution ***");
                
                for (Object task : runnables)
                {
                    TaskPoolRunnable<?> pr = (TaskPoolRunnable<?>) task;
                    sb.append("\nTask Name: ").append(pr.getTaskName());
                    sb.append("\n  Class Name: ").append(pr.getTask().getRunnableTask().getClass().getName());
                    sb.append("\n  Enqueue Time: ").append(TaskUtilities.formatTimeStamp(pr.getTimeEnqueued(), "hh:mm:ss.SSS"));
                    // Queuing time is measured up to the moment of the dump, as the task is still
                    // waiting.
                    sb.append("\n  Queuing Time: ").append(TaskUtilities.format(System.currentTimeMillis() - pr.getTimeEnqueued())).append(" ms\n");
                }
            }
        }
        catch(ConcurrentModificationException e)
        {
            // Any partial output is discarded and only the retry message is returned.
            sb.setLength(0);
            sb.append("Unable to Scan Work Queue at this time, please try again");
        }

        return sb.toString();
    }

    public int getQueueDepth()
    {
        // Counts only tasks still waiting, not those running on pool threads.
        return this.workQueue.size();
    }
    
    public void setTaskExecutorStatistics(TaskExecutorStatistics stats)
    {
        this.teStats = stats;
    }

    public TaskExecutorStatistics getTaskExecutorStatistics()
    {
        return this.teStats;
    }

    /**
     * Handler for unexpected pool thread death.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // Called on the dying worker; the task manager decides what follows.
        taskMgr.poolThreadDied(t, e);
    }

    /**
     * Remove cancelled tasks and clear the work queue.
     */
    @Override
    public void purge()
    {
        // super.purge removes cancelled Future tasks from the queue. The clear then drops every
        // remaining queued task unrun, not only cancelled ones.
        super.purge();
        this.workQueue.clear();
    }

    /**
     * Sets both the maximum and the core pool size.
     * @param size new pool size
     */
    @Override
    public void setMaximumPoolSize(int size)
    {
        // The executor rejects a core size above the current maximum and a maximum below the
        // current core size, so shrinking sets the core size first and growing the maximum first;
        // for example, going from 4 to 8 would throw if done the other way round.
        if (size < getCorePoolSize())
        {
            this.setCorePoolSize(size);
        }
        super.setMaximumPoolSize(size);
        // After this call the core and maximum sizes are equal, so the pool size is fixed at size.
        this.setCorePoolSize(size);
    }

    public long getTotalCPUDelta()
    {
        return this.totalCPUDelta;
    }

    public double getTotalCPUUsage()
    {
        return this.totalCPUUsage;
    }

    public double getTotalCPUUsageHWM()
    {
        return this.totalCPUUsageHWM;
    }

    public long getTotalCPUDeltaHWM()
    {
        return this.totalCPUDeltaHWM;        
    }

    @Override
    public void shutdown()
    {
        // The statistics are logged as soon as shutdown is requested. Queued tasks may still run
        // afterwards and would not be included.
        super.shutdown();
        if (this.teStats != null)
        {
            logger.info(this.teStats.getExecutorStatistics());
        }
    }
}
