/*
 * Tests PropertyWrapper, which sets bean properties from keys under a prefix, converts text to
 * long, boolean and enum, lists current values as text, and describes settable keys with a {name}
 * placeholder. Strict mode rejects unknown keys and lenient mode skips them. Also tests
 * EnumPropertyEditor.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PropertyWrapperTest {

	/**
	 * A plain bean with one property of each type the wrapper has to convert.
	 */
	public static class Handler {
		private long maxFileSize;
		private boolean enabled;
		private TimeUnit unit;
		private String name;

		public long getMaxFileSize() { return maxFileSize; }
		public void setMaxFileSize(long maxFileSize) { this.maxFileSize = maxFileSize; }
		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
		public TimeUnit getUnit() { return unit; }
		public void setUnit(TimeUnit unit) { this.unit = unit; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	@Test
	public void setsAndListsBeanProperties() {
		Handler h = new Handler();
		PropertyWrapper w = new PropertyWrapper(h);
		Map<String, String> props = new HashMap<String, String>();
		props.put("gg.handler.h1.maxFileSize", "2048");
		props.put("gg.handler.h1.enabled", "true");
		props.put("gg.handler.h1.unit", "SECONDS");
		props.put("other.name", "n1");
		// Only keys under the prefix are applied, with the prefix stripped to leave the property
		// name, so other.name is ignored.
		w.setProperties(props, "gg.handler.h1.");
		assertEquals(2048L, h.getMaxFileSize());
		assertTrue(h.isEnabled());
		assertEquals(TimeUnit.SECONDS, h.getUnit());
		assertNull(h.getName());

		Map<String, Object> listed = w.getProperties();
		// Values come back as text, and a property never set is still listed.
		assertEquals("2048", listed.get("maxFileSize"));
		assertEquals("SECONDS", listed.get("unit"));
		assertTrue(listed.containsKey("name"));
		// Built from the class, the wrapper is expected to describe keys with a {name} placeholder
		// where the handler name goes.
		assertTrue(new PropertyWrapper(Handler.class).getSettableProperties().containsKey("gg.handler.{name}.unit"));
	}

	@Test
	public void strictRejectsAnUnknownKeyAndLenientSkipsIt() {
		Handler h = new Handler();
		try {
			new PropertyWrapper(h).setProperty("gg.handler.h1.colour", "red");
			fail("unknown key accepted");
		} catch (ConfigException expected) {
		}
		// Lenient mode skips an unknown property but, as the next call shows, still fails on a
		// known one whose value cannot be converted.
		new PropertyWrapper(h, PropertyWrapper.TypeCheck.LENIENT).setProperty("gg.handler.h1.colour", "red");
		try {
			// The key has no prefix and is taken as the property name itself, which is why the bad
			// enum value is caught rather than skipped.
			new PropertyWrapper(h, PropertyWrapper.TypeCheck.LENIENT).setProperty("unit", "fortnights");
			fail("bad enum accepted");
		} catch (ConfigException expected) {
		}
	}

	@Test
	public void enumEditorMatchesNamesIgnoringCase() {
		EnumPropertyEditor<TimeUnit> editor = new EnumPropertyEditor<TimeUnit>(TimeUnit.class);
		// Names match whatever their case, and getAsText gives the constant's exact name.
		editor.setAsText("milliSeconds");
		assertEquals(TimeUnit.MILLISECONDS, editor.getValue());
		assertEquals("MILLISECONDS", editor.getAsText());
		try {
			editor.setAsText("fortnights");
			fail("bad enum accepted");
		} catch (IllegalArgumentException expected) {
			// After rejected text the editor's value is null, not the earlier MILLISECONDS.
			assertNull(editor.getValue());
		}
	}
}
