package oracle.goldengate.util.retry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base functionality for an action to be repeated based on a retry policy. The
 * actual execution logic ("the action") is implemented in the
 * {@link #action()} method.
 * 
 * An instantiation of this class contains the state of the action across
 * multiple retry attempts.
 */
public abstract class RetryAction {
	private static final Logger logger = LoggerFactory.getLogger(RetryAction.class);

	/**
	 * Never reset. A second call to execute() continues counting from the earlier total.
	 */
	private int attemptCount = 0;
	private RetryPolicy policy;

	/** Default retry behavior - use default {@link RetryPolicy} */
	public RetryAction() {
		// The no-arg RetryPolicy loads a default Config, including the catch-all exception entry.
		this.policy = new RetryPolicy();
	}

	/** Custom retry behavior - provide a specific retry policy */
	public RetryAction(RetryPolicy p) {
		this.policy = p;
	}

	/**
	 * Performs the task. If an exception is generated, uses the retry policy
	 * to determine if the "action" should be retried.
	 * 
	 * @return true if the action succeeds.
	 * @throws Exception if action was not succesful and no retry attempts are
	 * allowed.
	 */
	public boolean execute() throws Exception {
		// Two ways out of the loop: success, or the policy refusing another try. A false result
		// without an exception ends with execute() returning false.
		boolean keepTrying = true;
		boolean success = false;
		while (keepTrying) {
			boolean doPause = true;
			// Counted before the call, so the first call to the policy passes 1, which RetryPolicy
			// requires.
			attemptCount += 1;
			try {
				success = action();
				// if we're successful, any failed attempt counts don't matter
				// and we exit the loop and return to caller
				keepTrying = !success && policy.isContinueRetry(getAttemptCount(), doPause);

			} catch (Exception temporaryCondition) {
				// The exception's own policy entry decides here. When it refuses, the original
				// exception is rethrown unchanged.
				keepTrying = policy.isContinueRetry(getAttemptCount(), temporaryCondition, doPause);
				if (!keepTrying) {
					throw temporaryCondition;
				}
			}
		}
		return success;
	}

	/**
	 * The actual action to retry. Should contain the actual
	 * processing operations to execute.
	 * 
	 * For succes, the implementation should not throw any exceptions; for
	 * failure it may either (a) throw an exception, or (b) return false, to
	 * indicate that the action should be retried based on the policy settings.
	 * 
	 * @return true if the action succeeds
	 * @throws Exception 
	 */
	protected abstract boolean action() throws Exception;

	/**
	 * @return the attemptCount
	 */
	public int getAttemptCount() {
		return attemptCount;
	}

	@Override
	public String toString() {
		return "RetryAction(" 
				+ this.getClass().getSimpleName() 
				+ "): attempts=" 
				+ attemptCount 
				+ ", policy: " 
				+ policy;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		// Uses the same fields as equals, so objects that are equal get the same hash.
		hash = 67 * hash + this.attemptCount;
		hash = 67 * hash + (this.policy != null ? this.policy.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RetryAction other = (RetryAction) obj;
		if (this.attemptCount != other.attemptCount) {
			return false;
		}
		if (this.policy != other.policy && (this.policy == null || !this.policy.equals(other.policy))) {
			return false;
		}
		return true;
	}

}
