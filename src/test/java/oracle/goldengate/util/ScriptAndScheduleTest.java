/*
 * Tests for running an external shell script through RunScript, for the ScheduledJob timer and for
 * TimeBombTester staying inactive. The script test writes a small sh script into a temporary
 * folder and starts it with two arguments. It then sends one line of input and checks the exit
 * value and the output lines captured from the RunScript logger. The schedule test counts
 * executions on a latch and records when the first one happens.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptAndScheduleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsAScriptWithArgumentsAndInputAndGivesItsExitValue() throws Exception {
		File script = tmp.newFile("echo.sh");
		// The script echoes its arguments, reads one line from standard input, echoes that line
		// and exits with 3, so arguments, input and exit value are all checked in one run.
		Files.write(script.toPath(), "#!/bin/sh\necho \"args: $*\"\nread line\necho \"got $line\"\nexit 3\n"
				.getBytes(StandardCharsets.UTF_8));
		LogCapture capture = new LogCapture(RunScript.class);
		List<String> logged = capture.messages;
		try {
			RunScript run = new RunScript(new String[] { script.getPath(), "a", "b" });
			run.start();
			run.send("hello");
			// destroy is called before exitValue, and the script's own exit code 3 is still
			// expected.
			run.destroy();
			assertEquals(3, run.exitValue());
			// Script output reaches the log after the exit value is known, so the test polls up to
			// 100 times at 50 ms, about five seconds, for the last line.
			for (int i = 0; i < 100 && !logged.contains("got hello"); i++) {
				Thread.sleep(50);
			}
			assertTrue(logged.toString(), logged.contains("args: a b"));
			assertTrue(logged.toString(), logged.contains("got hello"));
		} finally {
			capture.close();
		}
	}

	@Test
	public void aMissingScriptIsRefused() throws Exception {
		try {
			new RunScript(new File(tmp.getRoot(), "missing.sh").getPath());
			fail("missing script started");
		} catch (GGException expected) {
		}
	}

	@Test
	public void scheduledJobRunsAfterItsDelayThenAtItsPeriod() throws Exception {
		final CountDownLatch runs = new CountDownLatch(2);
		final long start = System.nanoTime();
		// A one-element array lets the anonymous subclass record the time of its first run.
		final long[] firstRun = new long[1];
		// With (1, 1) the test expects the first run no earlier than 900 ms after start, and the
		// latch waits for a second run.
		new ScheduledJob(1, 1) {
			@Override
			public void execute() {
				if (firstRun[0] == 0) {
					firstRun[0] = System.nanoTime() - start;
				}
				runs.countDown();
			}
		};
		assertTrue(runs.await(30, TimeUnit.SECONDS));
		assertTrue(firstRun[0] >= TimeUnit.MILLISECONDS.toNanos(900));
	}

	@Test
	public void timeBombStaysOffOutsideTestMode() {
		// The rest of the test relies on test mode being off by default.
		assertFalse(TimeBombTester.testModeEnabled);
		TimeBombTester bomb = new TimeBombTester(0, "no crash");
		bomb.execute();
		assertFalse(bomb.isReadyToCrash(0));
		assertFalse(bomb.isReadyToCrash(-1));
	}
}
