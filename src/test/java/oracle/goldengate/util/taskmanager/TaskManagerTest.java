/*
 * Tests the task manager. It runs callables and returns their results or failures through Task,
 * and handles timeouts and cancellation. TaskExecutor resizes its pool, tasks carry allocation
 * statistics, and FutureTasks run after a delay or at a fixed rate. Overdue tasks produce
 * warnings, and a shut-down manager rejects new tasks. The tests set a maximum task time of 200
 * and a monitor interval of 50, and the shutdown check runs in @AfterClass so no test comes after
 * it.
 */
package oracle.goldengate.util.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.goldengate.util.LogCapture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The task manager is a JVM-wide singleton: this class sets its system properties before it is
 * first made, and shuts it down at the end.
 */
public class TaskManagerTest {

	/**
	 * Shared by all tests and made once in createManager.
	 */
	private static TaskManagerImpl manager;

	@BeforeClass
	public static void createManager() {
		System.setProperty("taskmanager.corepoolsize", "1");
		System.setProperty("taskmanager.maxpoolsize", "2");
		System.setProperty("taskmanager.enabledynamicmanagement", "true");
		System.setProperty("taskmanager.maxtasktime", "200");
		System.setProperty("taskmanager.poolmonitorinterval", "50");
		manager = (TaskManagerImpl) TaskManagerFactory.getTaskManager();
		// The second call must return the same object.
		assertSame(manager, TaskManagerFactory.getTaskManager());
	}

	@Test
	public void runsACallableAndGivesItsResultAndStatistics() throws Exception {
		// The name is optional; it shows up in the statistics report and in the overdue warnings.
		Task<Integer> task = manager.scheduleTask(() -> 6 * 7, "answer");
		assertEquals(Integer.valueOf(42), task.get(30, TimeUnit.SECONDS));
		assertEquals(Task.State.COMPLETED, task.getTaskState());
		assertEquals(Task.CompletionStatus.TASK_COMPLETED_SUCCESSFULY, task.getCompletionCode());
		assertEquals("answer", task.getName());
		assertTrue(task.isDone());
		assertTrue(task.getEndTime() >= task.getStartTime());
	}

	@Test
	public void aThrownExceptionComesBackInAnExecutionException() throws Exception {
		// An Error as well as an Exception: the task still completes and get() hands it on.
		final AssertionError error = new AssertionError("broken");
		Task<Object> failing = manager.scheduleTask(() -> {
			throw error;
		});
		try {
			failing.get(10, TimeUnit.SECONDS);
			fail("no exception");
		} catch (ExecutionException e) {
			assertSame(error, e.getCause());
		}
		assertEquals(Task.CompletionStatus.TASK_THREW_EXCEPTION, failing.getCompletionCode());
		assertTrue(failing.getStatistics().isThrewException());
	}

	@Test(timeout = 30_000)
	public void aRunningTaskTimesOutAtOnceOnAShortWaitAndIsCancelledOnce() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		Task<String> waiting = manager.scheduleTask(() -> {
			// The loop swallows interrupts, so only the latch ends the task; countDown at the end
			// of the test frees the pool thread.
			while (true) {
				try {
					release.await();
					return "released";
				} catch (InterruptedException ignored) {
				}
			}
		}, "waiting");
		// Wait up to 30 s for the task to start, so the timeout and the cancel both act on a
		// running task.
		for (int i = 0; i < 600 && waiting.getTaskState() != Task.State.STARTED; i++) {
			Thread.sleep(50);
		}
		try {
			// A one-microsecond wait must time out at once while the task is running.
			waiting.get(1, TimeUnit.MICROSECONDS);
			fail("no timeout");
		} catch (TimeoutException expected) {
		}
		assertTrue(waiting.cancel(true));
		// A second cancel on the same task returns false.
		assertFalse(waiting.cancel(true));
		release.countDown();
	}

	@Test
	public void thePoolShrinksBelowItsCoreSize() {
		// With core 4 and maximum 8, lowering the maximum to 2 pulls the core down to 2, and
		// raising it to 6 raises the core to 6 as well.
		TaskExecutor executor = new TaskExecutor(4, 8, 60, new LinkedBlockingQueue<Runnable>(), false, manager);
		try {
			executor.setMaximumPoolSize(2);
			assertEquals(2, executor.getMaximumPoolSize());
			assertEquals(2, executor.getCorePoolSize());
			executor.setMaximumPoolSize(6);
			assertEquals(6, executor.getCorePoolSize());
		} finally {
			executor.shutdown();
		}
	}

	@Test
	public void aTaskCountsOnlyTheBytesItAllocated() throws Exception {
		Task<Integer> big = manager.scheduleTask(() -> new byte[8_000_000].length);
		big.get(30, TimeUnit.SECONDS);
		Task<Integer> small = manager.scheduleTask(() -> 1);
		small.get(30, TimeUnit.SECONDS);
		long bigBytes = big.getStatistics().getAllocatedBytes();
		// The checks run only when a non-negative count was recorded.
		if (bigBytes >= 0) {
			assertTrue("big task: " + bigBytes, bigBytes >= 8_000_000);
			long smallBytes = small.getStatistics().getAllocatedBytes();
			// The small task must not be charged for the big task's 8 MB array, so counts are kept
			// per task.
			assertTrue("small task: " + smallBytes, smallBytes >= 0 && smallBytes < 1_000_000);
		}
	}

	@Test
	public void runsATaskLaterAndAtAFixedRateUntilCancelled() throws Exception {
		long start = System.nanoTime();
		FutureTask<String> later = manager.scheduleFutureTask(() -> "later", 200);
		// getTask stays null until the delayed task has been handed over, so poll for up to 30 s.
		for (int i = 0; i < 600 && later.getTask() == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("later", later.getTask().get(30, TimeUnit.SECONDS));
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
		assertFalse(later.hasFailed());

		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch three = new CountDownLatch(3);
		FutureTask<Integer> repeating = manager.scheduleFutureTaskAtFixedRate(() -> {
			three.countDown();
			return runs.incrementAndGet();
		}, 0, 20);
		assertTrue(three.await(30, TimeUnit.SECONDS));
		repeating.cancel();
		// The first pause lets any run already in progress finish; the count must then stay
		// unchanged for another 300.
		Thread.sleep(300);
		int afterCancel = runs.get();
		Thread.sleep(300);
		assertEquals(afterCancel, runs.get());
	}

	@Test
	public void reportsCountsAndWarnsAboutOverdueTasks() throws Exception {
		LogCapture capture = new LogCapture(TaskExecutor.class);
		List<String> warnings = capture.messages;
		try {
			// The totals are shared with the other tests, so the expected count is taken relative
			// to this snapshot.
			int scheduled = manager.getTaskExecutorStatistics().getNumberOfTasksScheduled();
			Callable<String> slow = () -> {
				// Sleeping 1000 outlasts the maxtasktime of 200 set in createManager, so the
				// warning is expected while the task runs.
				Thread.sleep(1000);
				return "slow";
			};
			assertEquals("slow", manager.scheduleTask(slow, "slowTask").get(30, TimeUnit.SECONDS));
			boolean warned = false;
			for (String w : warnings) {
				warned |= w.startsWith("Task slowTask in thread ") && w.contains("has exceeded execution time of 200");
			}
			assertTrue(warnings.toString(), warned);

			// The pool thread adds the task's statistics after get() has returned
			String report = manager.getTaskExecutorStatistics().getExecutorStatistics();
			for (int i = 0; i < 600 && !report.contains("slowTask"); i++) {
				Thread.sleep(50);
				report = manager.getTaskExecutorStatistics().getExecutorStatistics();
			}
			assertTrue(report, report.contains("Total Tasks Scheduled ......................: " + (scheduled + 1)));
			assertTrue(report, report.contains("slowTask"));
			// After tasks have gone through the pool, the queued total must not read 0.
			assertFalse(report, report.contains("Total Tasks Queued .........................: 0\n"));
			assertTrue(manager.dump().contains("Number of active Threads is"));
		} finally {
			capture.close();
		}
	}

	@AfterClass
	public static void aTaskIsRejectedAfterShutdown() {
		// After shutdown, scheduling must fail with a RuntimeException carrying this exact
		// message.
		manager.shutdown();
		try {
			manager.scheduleTask(() -> 1);
			fail("task accepted after shutdown");
		} catch (RuntimeException expected) {
			assertEquals("Task Executor is shut down, task rejected", expected.getMessage());
		}
	}
}
