/*
 * Tests the text helpers. EscapeString puts a backslash before delimiters, backslash and control
 * characters, and CDataUtil strips a CDATA wrapper. LogFormatter writes one line per record with
 * any stack trace below it. The content and schema regex replacers apply their rules in order.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class TextHelpersTest {

	@Test
	public void escapesDelimitersBackslashAndControlCharacters() {
		EscapeString e = new EscapeString();
		// With the default set, the backslash and the newline each get a backslash in front, and
		// the newline itself is kept, while the comma is left alone.
		assertEquals("a\\\\b\\\nc,d", e.escape("a\\b\nc,d"));
		e.setEscapeCharacters(new HashSet<String>(Arrays.asList(",", "|")));
		// Once a set is given, only its delimiters are escaped and the space stays.
		assertEquals("a\\,b\\|c d", e.escape("a,b|c d"));
	}

	@Test
	public void aDashDelimiterMatchesOnlyItself() {
		EscapeString e = new EscapeString();
		// With '-' and ',' configured, the space and '!' stay unescaped, so the dash does not act
		// as a range.
		e.setEscapeCharacters(new HashSet<String>(Arrays.asList("-", ",")));
		assertEquals("a\\-b\\,c d!", e.escape("a-b,c d!"));
		e.setEscapeCharacters(new HashSet<String>(Arrays.asList("^", "]")));
		// '^' and ']' are also escaped only where they occur.
		assertEquals("\\^x\\]y", e.escape("^x]y"));
	}

	@Test
	public void unwrapsCData() {
		assertEquals("x < y", CDataUtil.unwrapCData("CDATA[x < y]"));
		// Only the outer wrapper is removed, so the inner ']' of "a]b" survives; text without the
		// prefix comes back unchanged.
		assertEquals("a]b", CDataUtil.unwrapCData("CDATA[a]b]"));
		assertEquals("plain", CDataUtil.unwrapCData("plain"));
	}

	@Test
	public void logRecordsEndTheirLinesWithTheStackTraceBelow() {
		LogFormatter f = new LogFormatter();
		LogRecord rec = new LogRecord(Level.WARNING, "disk {0} full");
		rec.setParameters(new Object[] { "d1" });
		rec.setSourceClassName("my.Source");
		rec.setSourceMethodName("run");
		// The pattern checks only the shape of the timestamp, because the text for time 0 depends
		// on the time zone.
		rec.setMillis(0);
		String line = f.format(rec);
		assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} my\\.Source run WARNING: disk d1 full" + System.lineSeparator()));
		rec.setThrown(new IOException("boom"));
		// With a throwable set, the first line still ends with the message and the exception's
		// toString follows on the next line.
		String[] lines = f.format(rec).split(System.lineSeparator());
		assertTrue(lines[0], lines[0].endsWith("WARNING: disk d1 full"));
		assertEquals("java.io.IOException: boom", lines[1]);
	}

	@Test
	public void regexRulesApplyInOrderToTextAndTableNameParts() {
		ContentRegexReplacer content = new ContentRegexReplacer(new RegexReplacerImpl());
		content.addRegexAndReplacement("cat", "dog");
		// The second rule sees the first rule's output: "cats" becomes "dogs" and then "wolfs".
		content.addRegexAndReplacement("dog(s?)", "wolf$1");
		assertEquals("wolfs and wolf", content.executeRegexReplacementString("cats and dog"));

		SchemaRegexReplacer schema = new SchemaRegexReplacer(new RegexReplacerImpl());
		schema.addRegexAndReplacement("^", "x_");
		// The surrounding spaces are gone and "^" matches at the start of both the schema and the
		// table part, so each gets the x_ prefix.
		assertEquals("x_src.x_orders", schema.executeRegexReplacementTableName(" src.orders "));
	}
}
