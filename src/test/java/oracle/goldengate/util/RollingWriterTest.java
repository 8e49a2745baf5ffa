/*
 * Tests RollingWriter with a time-interval strategy: forced rollovers, rollovers that wait for the
 * interval, automatic rolls at the check interval, and no deadlock when checked and forced
 * rollovers run at once. A rollover moves the current file into a roll directory under a name made
 * from a pattern. Also tests FileTimestamp, which keeps a file's creation time in a side file.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollingWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Builds a writer for app.log in the temp root with one strategy that rolls after rollMillis
	 * and checks every checkMillis; the rolled file name pattern and target directory go in as
	 * properties.
	 */
	private RollingWriter writer(File rolled, String pattern, long rollMillis, long checkMillis) {
		TimeIntervalRolloverStrategy strategy = new TimeIntervalRolloverStrategy(rollMillis);
		strategy.setCheckInterval(checkMillis);
		Properties props = new Properties();
		props.setProperty(RollingWriter.KEY_ROLLOVER_FILENAME, pattern);
		props.setProperty(RollingWriter.KEY_ROLLOVER_DIRECTORY, rolled.getPath());
		return new RollingWriter(new File(tmp.getRoot(), "app.log").getPath(), new RolloverStrategy[] { strategy }, props, null);
	}

	@Test
	public void rollsOnRequestIntoAFileNamedByThePattern() throws Exception {
		File rolled = new File(tmp.getRoot(), "rolled");
		// With a one-hour interval no rollover is due, so only the forced one moves the file.
		RollingWriter w = writer(rolled, "app-{0}-{1}-{2}_{3}.log", 3_600_000L, 3_600_000L);
		try {
			w.write("hello\n");
			assertFalse(w.doRolloverCheck());
			assertFalse(w.doRollover());
			assertTrue(w.doRollover(true));
			File[] files = rolled.listFiles();
			assertEquals(1, files.length);
			// For this first rollover {0} is expected to be 1 and {1} 00000001, then {2} and {3}
			// give the date and the time with hyphens.
			assertTrue(files[0].getName(), files[0].getName().matches("app-1-00000001-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"));
			assertEquals("hello\n", read(files[0]));
			// After the roll the current file is new and empty, and later writes go to it.
			assertEquals("", read(w.getCurrentFile()));
			w.write("again");
			assertEquals("again", read(w.getCurrentFile()));
		} finally {
			w.close();
		}
	}

	@Test
	public void checkedAndForcedRolloversFromTwoThreadsBothFinish() throws Exception {
		// A roll interval of 0 makes every check due, so both threads roll as often as they can on
		// the same writer.
		final RollingWriter w = writer(new File(tmp.getRoot(), "rolled"), "{1}.log", 0L, 3_600_000L);
		Thread checked = new Thread() {
			public void run() {
				for (int i = 0; i < 100; i++) {
					w.doRolloverCheck();
					w.doRollover();
				}
			}
		};
		Thread forced = new Thread() {
			public void run() {
				for (int i = 0; i < 100; i++) {
					w.doRollover(true);
				}
			}
		};
		// Daemon threads let the JVM exit if they hang, and joining with a timeout turns a
		// deadlock into a failed assert after at most 20 s per thread.
		checked.setDaemon(true);
		forced.setDaemon(true);
		checked.start();
		forced.start();
		checked.join(20_000L);
		forced.join(20_000L);
		assertFalse("deadlocked", checked.isAlive() || forced.isAlive());
		w.close();
	}

	@Test
	public void rollsByItselfAtTheCheckInterval() throws Exception {
		File rolled = new File(tmp.getRoot(), "rolled");
		// The writer rolls after 200 ms and checks every 50 ms; the loop polls up to 200 times,
		// about 10 s, for a rolled file that holds the first write.
		RollingWriter w = writer(rolled, "{1}.log", 200L, 50L);
		try {
			assertEquals(50L, w.getCheckRolloverPeriod());
			w.write("first\n");
			boolean rolledFirst = false;
			for (int i = 0; i < 200 && !rolledFirst; i++) {
				Thread.sleep(50);
				for (File f : rolled.listFiles()) {
					// Both the name and the content must match, so only the rolled file that holds
					// the first write counts.
					rolledFirst |= f.getName().matches("\\d{8}\\.log") && "first\n".equals(read(f));
				}
			}
			assertTrue(rolledFirst);
			// Once rolled, the current file no longer holds the first write.
			assertNotEquals("first\n", read(w.getCurrentFile()));
		} finally {
			w.close();
		}
	}

	@Test
	public void fileTimestampIsPersistedBesideTheFile() throws Exception {
		FileTimestamp stamp = new FileTimestamp(tmp.getRoot(), "data.txt", true);
		long created = stamp.getCreateTime();
		// The creation time is saved as millisecond text in "<name>-CREATED.txt" beside the file.
		File saved = new File(tmp.getRoot(), "data.txt-CREATED.txt");
		assertEquals(String.valueOf(created), read(saved));
		// A new FileTimestamp for the same file reads the saved time instead of taking a new one.
		assertEquals(created, new FileTimestamp(tmp.getRoot(), "data.txt", true).getCreateTime());
		stamp.delete();
		assertFalse(saved.exists());
		// Saved content that is not a number makes getCreateTime throw ConfigException.
		Files.write(saved.toPath(), "not a time".getBytes(StandardCharsets.UTF_8));
		try {
			new FileTimestamp(tmp.getRoot(), "data.txt", true).getCreateTime();
			fail("bad timestamp read");
		} catch (ConfigException expected) {
		}
	}
}
