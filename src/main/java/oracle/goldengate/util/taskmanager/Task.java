package oracle.goldengate.util.taskmanager;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * A task is an interface which represents a future result of an asynchronous 
 * computation. Means are provided for retrieving the result of the 
 * computation when it is complete, for checking if the computation 
 * is complete and for obtaining useful metrics about the computation itself.
 * 
 * @param <V> the result type that this task returns upon successful completion
 * 
 * This contains methods to cancel a task, to query if a task has 
 * completed or been cancelled, to retrieve its results upon completion and to
 * get the task execution statistics.
 */
public interface Task<V> extends Future<V>
{
    /**
     * The executor sets NOT_STARTED in beforeExecute and CANCELLED whenever it finds isCancelled
     * true before or after a run.
     */
    public enum State
    {
        NOT_SCHEDULED,
        SCHEDULED,
        NOT_STARTED,
        STARTED,
        COMPLETED,
        CANCELLED
    }
    /**
     * A task that never ran reports TASK_NOT_STARTED, which is not the same as one that ran and
     * threw.
     */
    public enum CompletionStatus
    {
        TASK_NOT_STARTED,
        TASK_COMPLETED_SUCCESSFULY,
        TASK_THREW_EXCEPTION
    }

    /**
     * Returns the <code>Callable</code> used when scheduling this task.
     * @return the scheduled <code>Callable</code>
     */
    public Callable<V> getRunnableTask();
    
    /**
     * Get the time at which task execution started.
     * @return the task execution start time in long format.
     */
    public long getStartTime();
    
    /**
     * Get the time at which task execution ended.
     * @return the task execution end time in long format.
     */
    public long getEndTime();
    
    /**
     * Get the task state - started, not started, scheduled,
     * not scheduled, completed or cancelled
     * @return task state
     */
    public State getTaskState();

    /**
     * Get the throwable that was caught during a task execution.
     * @return throwable if an error occurred.
     */
    public Throwable getThrowable();

    /**
     * Gets the completion status code for a task.
     * @return Completion status code
     */
    public CompletionStatus getCompletionCode();

    /**
     * Gets the statistics specific to this task.
     * @return Metrics for this task's execution
     */
    public TaskStatistics getStatistics();
        
    /**
     * Gets the Name of this task.
     * @return Name
     */
    public String getName();

}
