/*
 * Checks that ConfigClassPath.addToClassPath makes classes loadable through Util from two sources:
 * a jar folder given with a wildcard and a class folder. Also tests Util helpers: classpath text,
 * root-cause lookup, file and resource loading, and converting microsecond timestamps to Instants.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigClassPathTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Compiles one class plug.&lt;name&gt; whose toString gives its name, into dir. */
	private File compile(String name, File dir) throws Exception {
		// The source goes in its own new folder, so the output directory holds only the compiled
		// class tree.
		File src = new File(tmp.newFolder(), name + ".java");
		Files.write(src.toPath(), ("package plug; public class " + name
				+ " { public String toString() { return \"" + name + "\"; } }").getBytes(StandardCharsets.UTF_8));
		// run returns 0 when compilation succeeds; the class lands under dir as plug/<name>.class.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
		return new File(dir, "plug/" + name + ".class");
	}

	@Test
	public void addsAJarFolderAndAClassFolderThenLoadsFromThem() throws Exception {
		File classes = tmp.newFolder("classes");
		// FromJar is compiled outside the classes folder, so it can be found only through the jar;
		// FromFolder can be found only through the class folder.
		File compiled = compile("FromJar", tmp.newFolder("jarclasses"));
		compile("FromFolder", classes);
		File lib = tmp.newFolder("lib");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "plug.jar")))) {
			jar.putNextEntry(new JarEntry("plug/FromJar.class"));
			jar.write(Files.readAllBytes(compiled.toPath()));
		}
		// The context class loader is saved and restored in finally, so any loader change made by
		// addToClassPath does not carry into later tests.
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		try {
			try {
				Util.loadClass("plug.FromJar");
				fail("class found before it was added");
			} catch (ConfigException expected) {
			}
			ConfigClassPath.addToClassPath(lib.getPath() + File.separator + "*" + File.pathSeparator + classes.getPath());
			assertEquals("FromJar", Util.newInstance("plug.FromJar").toString());
			assertEquals("plug.FromFolder", Util.loadClass("plug.FromFolder").getName());
		} finally {
			Thread.currentThread().setContextClassLoader(before);
		}
	}

	@Test
	public void utilHelpers() throws Exception {
		// The classpath text is expected to join entries with commas and to include the junit jar.
		assertTrue(Util.getSystemClasspath().contains(","));
		assertTrue(Util.getSystemClasspath().contains("junit"));

		IllegalStateException root = new IllegalStateException("root");
		// getCause is expected to walk to the innermost cause, two levels down here.
		assertEquals(root, Util.getCause(new RuntimeException(new Exception(root))));

		File f = tmp.newFile("text.txt");
		Files.write(f.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		assertEquals(f, Util.loadFile(f.getPath()));
		assertTrue(Util.loadResourceAsString("app.properties").contains("app.version=1.0.0"));
		try {
			Util.loadFile(new File(tmp.getRoot(), "missing").getPath());
			fail("missing file loaded");
		} catch (GGException expected) {
		}

		// Values are in microseconds: adding 1,500,000 gives 1.5 s after the epoch, and
		// subtracting it gives -1.5 s, shown as -2 s plus 0.5 s because Instant keeps its
		// nanoseconds non-negative.
		assertEquals(Instant.ofEpochSecond(1, 500_000_000), Util.fromJulianTimestamp(210866760000000000L + 1_500_000));
		assertEquals(Instant.ofEpochSecond(-2, 500_000_000), Util.fromJulianTimestamp(210866760000000000L - 1_500_000));
	}
}
