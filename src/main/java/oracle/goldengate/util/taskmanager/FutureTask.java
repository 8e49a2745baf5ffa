package oracle.goldengate.util.taskmanager;

/**
 * A future task is handed a Callable now and hands it to the scheduler later; getTask stays null
 * until that hand-off has run.
 */
public interface FutureTask<V> {

    /**
     * Returns the task that was scheduled according to this future task.
     * @return Task for execution
     */
    Task<V> getTask();
    
    /**
     * Attempts to cancel the future task. If successful, and the task has not
     * yet been scheduled, then it will never be scheduled.
     * @return true if this prevented the task from being scheduled.
     */
    boolean cancel();

    /**
     * Was the scheduling of the future task a failure.
     * @return true if the scheduler would not schedule the future task.
     */
    boolean hasFailed();
}
