/*
 * Tests Convert's text conversions: list splitting, maps from tables to column sets, time and size
 * parsing with units, and elapsed time as text. It also covers camel case, bounded int casts, and
 * base64 in each form chosen by system properties.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class ConvertTest {

	@Test
	public void stringsToListsAndMapsAndBack() {
		// Commas and semicolons both separate items, each item is trimmed, and empty items are
		// dropped, so " a, b;;c ," gives a, b, c.
		List<String> list = Convert.stringToArray(" a, b;;c ,");
		assertEquals(Arrays.asList("a", "b", "c"), list);
		assertEquals("a|b|c", Convert.listToString(list, "|"));
		assertEquals("x, 1", Convert.arrayToString(new Object[] { "x", 1 }));

		// Repeated tables merge their column sets, which come out sorted: t1 gathers c2, c1 and c3
		// as [c1, c2, c3], and t2() maps to an empty set.
		Map<?, ?> map = Convert.stringToMap("t1(c2, c1), t2(), t1(c3)", new LinkedHashMap<Object, Object>());
		assertEquals(new TreeSet<String>(Arrays.asList("c1", "c2", "c3")), map.get("t1"));
		assertEquals("t1=[c1, c2, c3], t2=[]", Convert.mapToString(map));
		try {
			Convert.stringToMap("t1(c1", new LinkedHashMap<Object, Object>());
			fail("unbalanced mapping accepted");
		} catch (ConfigException expected) {
		}
	}

	@Test
	public void timesAndSizes() {
		// A bare number is milliseconds; passing a unit changes that default, so "7" with seconds
		// gives 7000.
		assertEquals(10_000L, Convert.parseTime("10s"));
		assertEquals(250L, Convert.parseTime("250"));
		assertEquals(7_000L, Convert.parseTime("7", Units.TIME.second));
		// Nanoseconds are truncated to milliseconds: 1,999,999 ns is 1.999 ms, which becomes 1.
		assertEquals(1L, Convert.parseTime("1999999ns"));
		// Sizes use multiples of 1024, units ignore case (k, MB), a space may come before the
		// unit, and a bare number is bytes.
		assertEquals(10L * 1024 * 1024, Convert.parseFileSize("10MB"));
		assertEquals(4096L * 1024, Convert.parseFileSize("4096k"));
		assertEquals(5L * 1024 * 1024 * 1024, Convert.parseFileSize("5 GB"));
		assertEquals(12L, Convert.parseFileSize("12"));
		try {
			Convert.parseFileSize("10XB");
			fail("unknown size unit accepted");
		} catch (ConfigException expected) {
		}
		try {
			Convert.parseTime("10 fortnights");
			fail("unknown time unit accepted");
		} catch (ConfigException expected) {
		}
		// Fractions are accepted here: 1.5 h = 1.5 × 3,600,000 ms = 5,400,000.
		assertEquals(5400000L, Util.parseTimePeriodMilli("1.5h"));
		assertEquals(250L, Util.parseTimePeriodMilli("250ms"));
	}

	@Test
	public void elapsedTimeAsText() {
		// 90,061,001 ms is 1 day (86,400 s) plus 3,661 s, which is 1:01:01, plus 1 ms; the bracket
		// gives whole totals in seconds, minutes and hours.
		assertEquals("1 day 1:01:01.001 [total = 90061 sec = 1501 min = 25 hr ]", Convert.formatElapsedTime(90061001L));
		// The nano form truncates to milliseconds, so 250,999,999 ns shows as 250 ms.
		assertEquals("0:00:00.250 [total = 250 ms ]", Convert.formatElapsedTimeNano(250_999_999L));
		long fourHundredDays = 400L * 86_400_000;
		// The first argument prints the actual text if the check fails; days are not carried into
		// larger units.
		assertTrue(Convert.formatElapsedTime(fourHundredDays, 0), Convert.formatElapsedTime(fourHundredDays, 0).startsWith("400 days 0:00:00.000"));
	}

	@Test
	public void camelCaseAndCastToInt() {
		assertEquals("MyTableName", Convert.toCamelCase("my_table name"));
		// Underscores, spaces and hyphens all split words; LOWER_FIRST keeps the first letter
		// lower case.
		assertEquals("myTableName", Convert.toCamelCase("my table-name", Convert.LOWER_FIRST));
		assertEquals(7, Convert.castToInt(7L, 10, null));
		try {
			// The format receives the value and the limit as arguments 1 and 2, which gives "11
			// over 10".
			Convert.castToInt(11L, 10, "%1$d over %2$d");
			fail("over the limit");
		} catch (ConfigException expected) {
			assertEquals("11 over 10", expected.getMessage());
		}
	}

	/** Convert reads the base64 properties when it loads, so each form loads it afresh. */
	private static String base64In(String form, String chunk, byte[] data) throws Exception {
		// The classpath is rebuilt as URLs for a loader with a null parent, so Convert loads and
		// initializes again under the properties set below instead of reusing the class already
		// loaded.
		List<URL> urls = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		// The properties are set before loading so the new class sees them, and cleared in finally
		// so other tests load with defaults.
		System.setProperty("oracle.goldengate.base64", form);
		System.setProperty("oracle.goldengate.base64.chunk", chunk);
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), null)) {
			// Reflection is needed because the class from the new loader is a different Class from
			// the imported Convert.
			Method encode = loader.loadClass(Convert.class.getName()).getMethod("base64encode", byte[].class);
			return (String) encode.invoke(null, (Object) data);
		} finally {
			System.clearProperty("oracle.goldengate.base64");
			System.clearProperty("oracle.goldengate.base64.chunk");
		}
	}

	@Test
	public void base64Forms() throws Exception {
		// 100 bytes encode to 136 characters (34 groups of 4), which is long enough to need a
		// break at 76.
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		String plain = java.util.Base64.getEncoder().encodeToString(data);
		assertEquals(plain, Convert.base64encode(data));
		assertEquals("aGk=", Convert.base64encode("hi".getBytes(StandardCharsets.UTF_8)));
		assertEquals(plain, base64In("default", "false", data));
		// With chunking on, the default form breaks at 76 characters with CRLF and also ends with
		// CRLF; the "sun" form below uses the platform line separator and adds none at the end.
		assertEquals(plain.substring(0, 76) + "\r\n" + plain.substring(76) + "\r\n", base64In("default", "true", data));
		assertEquals(plain.substring(0, 76) + System.lineSeparator() + plain.substring(76), base64In("sun", "false", data));
	}
}
