/*
 * Tests Config: trimmed keys and values loaded from a reader, a file or a classpath resource. It
 * also covers defaults that fill only missing keys, change events from setProperty, refusal of
 * keys that differ only by case, and print hiding password values.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsTrimmedValuesFromAReaderAndNotifiesListeners() {
		Config c = new Config(new StringReader("  name =  café  \nsize=10\n"));
		assertEquals("café", c.getProperty("name"));
		// Lookups trim the key as well, so " size " finds "size".
		assertEquals("10", c.getProperty(" size "));

		List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		c.addPropertyChangeListener(events::add);
		// setProperty returns the previous value and fires one event that carries the name and the
		// new value.
		assertEquals("10", c.setProperty("size", "20"));
		assertEquals(1, events.size());
		assertEquals("size", events.get(0).getPropertyName());
		assertEquals("20", events.get(0).getNewValue());
		assertEquals("20", c.getProperty("size"));
	}

	@Test
	public void loadsAFileAndAResourceWithDefaultsAppendedAfterTheLoadedKeys() throws Exception {
		File f = tmp.newFile("a.properties");
		Files.write(f.toPath(), "b=1\na=2\n".getBytes(StandardCharsets.ISO_8859_1));
		Properties defaults = new Properties();
		defaults.setProperty("a", "default");
		defaults.setProperty("x.y", "3");
		defaults.setProperty("c", "4");
		Config c = new Config(f, defaults);
		assertEquals("2", c.getProperty("a"));
		// print keeps the file's key order and then adds the keys found only in the defaults; the
		// default for a is unused because the file sets a.
		assertEquals("b=1\na=2\nc=4\nx.y=3\n", c.print());

		Config r = new Config("/app.properties", new Properties());
		assertEquals("1.0.0", r.getProperty("app.version"));
	}

	@Test
	public void rejectsAKeyThatDiffersOnlyByCase() {
		Config c = new Config(new StringReader("Name=a\n"));
		try {
			// A key that matches an existing one apart from case is refused with ConfigException,
			// and the old value stays.
			c.setProperty("name", "b");
			fail("case twin accepted");
		} catch (ConfigException expected) {
		}
		assertEquals("a", c.getProperty("Name"));
	}

	@Test
	public void printHidesPasswords() {
		Config c = new Config(new StringReader("user=scott\ndb.Password=tiger\nmyPwd=x\n"));
		// Keys containing "password" or "pwd", in any case, print as <hidden>, yet getProperty
		// still returns the real value.
		assertEquals("user=scott\ndb.Password=<hidden>\nmyPwd=<hidden>\n", c.print());
		assertEquals("tiger", c.getProperty("db.Password"));
		// Setting null clears the value for getProperty, but print is still expected to show the
		// loaded user=scott line.
		c.setProperty("user", null);
		assertNull(c.getProperty("user"));
		assertTrue(c.print().startsWith("user=scott"));
	}
}
