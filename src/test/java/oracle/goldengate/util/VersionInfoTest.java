/*
 * Checks the version number, description and build string that VersionInfo reports for this build.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionInfoTest {

	@Test
	public void readsVersionAndDescriptionOfTheBuild() {
		VersionInfo v = VersionInfo.getVersion();
		assertEquals("1.0.0", v.getVersionNumber());
		assertTrue(v.getDescription(), v.getDescription().startsWith("Utility library"));
		// The build string has two spaces before the bracketed class version.
		assertTrue(v.getBuildInfo(), v.getBuildInfo().matches("Built with Java \\S+  \\(class version: \\d+\\.\\d+\\)"));
	}
}
