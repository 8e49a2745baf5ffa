/*
 * Wraps a Callable in a TimerTask, so that when its timer fires, run hands the Callable to the
 * task manager's scheduleTask. The Task that comes back is kept for getTask. If the manager throws
 * RejectedExecutionException, the error is logged, failed is set and the task stays null. cancel
 * delegates to TimerTask.cancel, so it stops only runs that have not begun yet.
 */
package oracle.goldengate.util.taskmanager;

import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FutureTaskImpl<V> extends TimerTask implements FutureTask<V>
{
    /**
     * Null until run has scheduled the Callable, so callers polling getTask see null before the
     * timer fires or after a rejection.
     */
    private volatile Task<V> task;
    private TaskManagerImpl taskManager;
    private volatile boolean failed = false;
    private Callable<V> callable;
    private static final Logger logger = LoggerFactory.getLogger(FutureTaskImpl.class);

    // Package access by design
    protected FutureTaskImpl (TaskManagerImpl taskManager, Callable<V> callable)
    {
        this.taskManager = taskManager;
        this.callable = callable;
    }

    @Override
    public Task<V> getTask()
    {
        return task;
    }

    @Override
    public void run()
    {
        logger.debug(new StringBuilder("Scheduling Future Task for Callable ").append(callable.getClass().getCanonicalName()).toString());

        try
        {
            // Only RejectedExecutionException is caught here, so any other exception from
            // scheduleTask propagates out of run.
            task = taskManager.scheduleTask(callable);
        }
        catch(RejectedExecutionException e)
        {
            logger.error(new StringBuilder("Schedule of task ").append(callable.getClass().getCanonicalName()).append(" failed due to system load").toString(), e);
            // Written on the timer thread, read by callers: volatile, as the task is.
            failed = true;
        }
    }

    @Override
    public boolean cancel()
    {
        logger.debug(new StringBuilder("Future Task for Callable ")
                                           .append(callable.getClass().getCanonicalName())
                                           .append(" has been cancelled.")
                                           .toString());
        // TimerTask.cancel returns true only if a pending execution was prevented; a run already
        // under way still completes.
        return super.cancel();
    }

    @Override
    public boolean hasFailed()
    {
        return failed;
    }
}
