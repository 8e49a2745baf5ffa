/*
 * Tests the date formatters made by FormatterFactory and GGDateFormat, including how they report
 * text that fails to parse. Also tests NgPrintWriterDecorator, which the tests expect to hold
 * printed text until flush. On flush it writes a prefix, filled from its prefix parameters, ahead
 * of the body, and adds the byte size in the metric's charset to the DsMetric data size.
 */
package oracle.goldengate.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DsMetric;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.SettableClock;

public class FormatTest {

	@Test
	public void datesParseFormatAndReformat() throws Exception {
		GGDateFormat f = FormatterFactory.getDateInstance("yyyy-MM-dd HH:mm:ss");
		Date d = (Date) f.parseObject("2024-01-31 13:45:07");
		assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 31, 13, 45, 7).getTime(), d);
		assertEquals("2024-01-31 13:45:07", f.format(d));
		assertEquals("2024-01-31 13:45:07.000", FormatterFactory.getDateInstance().parseAndFormat("2024-01-31 13:45:07.000"));
		// The trail date parser takes a colon between date and time, and is expected to give the
		// text back with a space there instead.
		assertEquals("2024-01-31 13:45:00", GGDateFormat.getInstanceTrailDateParser().parseAndFormat("2024-01-31:13:45:00"));
		// With a separate parser and formatter, text is read with the first pattern and written
		// with the second, so day, month and year change order.
		assertEquals("31/01/2024 13:45",
				FormatterFactory.getDateInstance(DateFormatAdapter.getInstance("yyyy-MM-dd HH:mm"),
						org.apache.commons.lang.time.FastDateFormat.getInstance("dd/MM/yyyy HH:mm")).parseAndFormat("2024-01-31 13:45"));
	}

	@Test
	public void aTextThatDoesNotParseIsAParseException() {
		GGDateFormat f = FormatterFactory.getDateInstance("yyyy-MM-dd HH:mm:ss");
		try {
			f.parseObject("31.01.2024");
			fail("parsed");
		} catch (ParseException expected) {
		}
		ParsePosition pos = new ParsePosition(0);
		// The two-argument parse reports failure through the ParsePosition: it returns null and
		// leaves the index unmoved instead of throwing.
		assertNull(f.parseObject("31.01.2024", pos));
		assertEquals(0, pos.getIndex());
		assertEquals(1, pos.getErrorIndex());
		try {
			f.parseAndFormat("nonsense");
			fail("parsed");
		} catch (GGException expected) {
		}
		try {
			// Empty text must fail like nonsense does, as a GGException, not as a null or empty
			// result.
			f.parseAndFormat("");
			fail("parsed");
		} catch (GGException expected) {
		}
		try {
			// A month of 13 is expected to make SettableClock throw ConfigException.
			new SettableClock().setTime("2020-13-45");
			fail("parsed");
		} catch (ConfigException expected) {
		}
	}

	@Test
	public void writerSendsPrefixAndBodyOnFlushAndCountsBytes() {
		DsMetric metric = new DsMetric();
		metric.setMsgSizeGroupCharset(StandardCharsets.UTF_16BE);
		StringWriter out = new StringWriter();
		NgPrintWriterDecorator w = new NgPrintWriterDecorator(out, metric);
		w.print("héllo");
		w.setPrefixWriter(true);
		w.print("[%s:%s] ");
		w.setPrefixWriter(false);
		w.getPrefixParams().addAll(Arrays.asList("op", "1"));
		// Nothing reaches the underlying writer before flush, not even the body that was printed
		// first.
		assertEquals("", out.toString());
		w.flush();
		// The pattern printed in prefix mode is filled with the parameters added afterwards, and
		// it is written ahead of the body even though the body was printed first.
		assertEquals("[op:1] héllo", out.toString());
		// UTF-16BE takes two bytes per character, and the count uses the unfilled pattern: 2 × (5
		// + 8) = 26.
		assertEquals(2 * ("héllo".length() + "[%s:%s] ".length()), metric.getDataSize());
	}

	@Test
	public void charsetSetAfterTheWriterIsMade() {
		DsMetric metric = new DsMetric();
		StringWriter out = new StringWriter();
		NgPrintWriterDecorator w = new NgPrintWriterDecorator(out, metric);
		// The charset is set on the metric only after the writer is made; the three ASCII
		// characters count as 3 bytes in UTF-8.
		metric.setMsgSizeGroupCharset(StandardCharsets.UTF_8);
		w.print("abc");
		w.flush();
		assertEquals("abc", out.toString());
		assertEquals(3, metric.getDataSize());
		// resetMe is expected to bring the data size back to zero.
		metric.resetMe();
		assertEquals(0, metric.getDataSize());
	}
}
