/*
 * Checks that constructing JUL configures java.util.logging from the gg.log.* and GROUPNAME system
 * properties. The expected result is a level for the package and a file handler under gg.log.dir
 * named from the group and level. slf4j debug lines must reach that file, and JUL.main must print
 * the properties it built.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class JULTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void configuresLoggingFromTheGgLogProperties() throws Exception {
		// JUL reads these once, when the class loads
		System.setProperty("gg.log.dir", tmp.getRoot().getPath());
		System.setProperty("gg.log.level", "debug");
		System.setProperty("GROUPNAME", "jultest");
		try {
			new JUL();
			// The "debug" setting is expected to become the JUL level FINER.
			assertEquals(Level.FINER, Logger.getLogger("oracle.goldengate").getLevel());
			LoggerFactory.getLogger("oracle.goldengate.test").debug("a debug line");
			// The root handlers are flushed so the line is on disk before the file is read.
			for (Handler h : Logger.getLogger("").getHandlers()) {
				h.flush();
			}
			// The file name follows <group>_<level>_%u.log with unit 0, and generation 0 is
			// appended as .0.
			String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "jultest_debug_0.log.0").toPath()),
					StandardCharsets.UTF_8);
			assertTrue(log, log.contains("a debug line"));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream stdout = System.out;
			System.setOut(new PrintStream(out, true));
			try {
				JUL.main(new String[0]);
			} finally {
				System.setOut(stdout);
			}
			String printed = out.toString();
			assertTrue(printed, printed.startsWith("props: "));
			assertTrue(printed, printed.contains("oracle.goldengate.level=FINER"));
			assertTrue(printed, printed.contains("java.util.logging.FileHandler.pattern=" + tmp.getRoot().getPath() + "/jultest_debug_%u.log"));
		} finally {
			// Rereading the default configuration removes the handlers and levels set here before
			// later tests run.
			LogManager.getLogManager().readConfiguration();
		}
	}
}
