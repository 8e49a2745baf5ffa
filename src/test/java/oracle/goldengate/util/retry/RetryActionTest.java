/*
 * Tests RetryAction, which calls action() until it returns true or its RetryPolicy stops it.
 * RetryPolicy is built either in code or from properties text with per-exception rules. Flaky lets
 * each test choose the attempt at which the action succeeds and what it throws before then.
 */
package oracle.goldengate.util.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.Properties;

import org.junit.Test;

import oracle.goldengate.util.ConfigException;

public class RetryActionTest {

	/** An action that fails with the given exception, or returns false, until its last attempt. */
	private static class Flaky extends RetryAction {
		private final Exception failure;
		private final int succeedAt;

		Flaky(RetryPolicy p, Exception failure, int succeedAt) {
			super(p);
			this.failure = failure;
			this.succeedAt = succeedAt;
		}

		@Override
		protected boolean action() throws Exception {
			// Attempts are counted from 1, so succeedAt 3 succeeds on the third call.
			if (getAttemptCount() >= succeedAt) {
				return true;
			}
			if (failure != null) {
				throw failure;
			}
			return false;
		}
	}

	@Test
	public void repeatsTheActionWhileThePolicyAllows() throws Exception {
		RetryPolicy policy = new RetryPolicy(3);
		policy.setRetryEnabled(true);
		policy.setRetryDelay("1ms");
		// Two false results, then true on the third attempt.
		Flaky twoFailures = new Flaky(policy, null, 3);
		assertTrue(twoFailures.execute());
		assertEquals(3, twoFailures.getAttemptCount());
		Flaky neverOk = new Flaky(policy, null, 100);
		assertFalse(neverOk.execute());
		// maxRetry 3 allows the first attempt plus three retries, four in all, each returning
		// false.
		assertEquals(4, neverOk.getAttemptCount());
		// With the interrupt flag set, execute stops after the first attempt and returns false.
		// The flag is left set, and Thread.interrupted clears it for later tests.
		Thread.currentThread().interrupt();
		Flaky interrupted = new Flaky(policy, null, 3);
		assertFalse(interrupted.execute());
		assertEquals(1, interrupted.getAttemptCount());
		assertTrue(Thread.interrupted());
	}

	@Test
	public void aPolicyFromPropertiesMatchesExceptionsByClassOrRootCause() throws Exception {
		// A leading @ matches the root cause. The second field is the retry count for that
		// exception: IOException with 2 gives 3 attempts, and IllegalStateException with 1 gives
		// 2.
		RetryPolicy policy = new RetryPolicy(new StringReader("retryEnabled=true\nmaxRetry=5\nretryDelay=10ms\nexponentialDelay=false\n"
				+ "exceptionPolicy={java.io.IOException,2,5ms,2} {@java.lang.IllegalStateException,1}\n"));
		assertEquals(10L, policy.getRetryDelayMS());
		// Serialising shows the policy, with its exception rules, can be written as an object.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(policy);

		IOException io = new IOException("io");
		Flaky ioFailing = new Flaky(policy, io, 100);
		try {
			ioFailing.execute();
			fail("no exception");
		} catch (IOException e) {
			// When the retries run out, the same exception object is rethrown, not a wrapper.
			assertSame(io, e);
		}
		assertEquals(3, ioFailing.getAttemptCount());

		RuntimeException wrapped = new RuntimeException(new IllegalStateException("root"));
		Flaky rootFailing = new Flaky(policy, wrapped, 100);
		try {
			rootFailing.execute();
			fail("no exception");
		} catch (RuntimeException e) {
			assertSame(wrapped, e);
		}
		assertEquals(2, rootFailing.getAttemptCount());

		// IllegalArgumentException has no rule of its own, yet the action still runs until it
		// succeeds on the third attempt.
		Flaky other = new Flaky(policy, new IllegalArgumentException(), 3);
		assertTrue(other.execute());
		assertEquals(3, other.getAttemptCount());
	}

	@Test
	public void anUnknownPolicyKeyOrBadValueIsAConfigException() {
		Properties props = new Properties();
		// "maxRetries" is not a known key (the policy text uses maxRetry), so it is refused.
		props.setProperty("maxRetries", "2");
		try {
			new RetryPolicy(props);
			fail("unknown key accepted");
		} catch (ConfigException expected) {
		}
		try {
			new RetryPolicy(new StringReader("exceptionPolicy={no.such.Exception,1}"));
			fail("unknown class accepted");
		} catch (ConfigException expected) {
		}
	}

	@Test
	public void theDefaultPolicyNeverRetriesOnExceptions() {
		// The no-argument constructor gives the default policy: one attempt, and the exception
		// passes through.
		RetryAction once = new RetryAction() {
			@Override
			protected boolean action() throws Exception {
				throw new IOException("once");
			}
		};
		try {
			once.execute();
			fail("no exception");
		} catch (Exception expected) {
		}
		assertEquals(1, once.getAttemptCount());
	}
}
