/*
 * Tests DateTimeHelper, which is expected to pick a temporal type from the shape of the text
 * (year, date, time or date-time, with or without an offset) and to turn text into a Date or a
 * matching formatter. Also tests DateString, which holds an instant or plain text.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.junit.Test;

public class DateTimeHelperTest {

	@Test
	public void worksOutTheFormOfADateTime() {
		assertEquals(LocalDate.of(2020, 1, 2), DateTimeHelper.getTemporalDateTime("2020-01-02"));
		assertEquals(LocalDateTime.of(2020, 1, 2, 3, 4, 5), DateTimeHelper.getTemporalDateTime("2020-01-02 03:04:05"));
		// Fraction digits beyond nine are cut off at nanoseconds, so .1234567891 keeps 123456789.
		assertEquals(LocalDateTime.of(2020, 1, 2, 3, 4, 5, 123456789),
				DateTimeHelper.getTemporalDateTime("2020-01-02 03:04:05.1234567891"));
		// An offset after the time gives a ZonedDateTime with that fixed offset.
		assertEquals(ZonedDateTime.of(2020, 1, 2, 3, 4, 5, 100_000_000, ZoneOffset.ofHoursMinutes(5, 30)),
				DateTimeHelper.getTemporalDateTime("2020-01-02 03:04:05.1 +05:30"));
		assertEquals(Year.of(2020), DateTimeHelper.getTemporalDateTime("2020"));
		assertEquals(LocalTime.of(3, 4, 5), DateTimeHelper.getTemporalDateTime("03:04:05"));
		// An offset with a one-digit hour, -7:00, is accepted.
		assertEquals(OffsetTime.of(3, 4, 5, 0, ZoneOffset.ofHours(-7)), DateTimeHelper.getTemporalDateTime("03:04:05 -7:00"));
		// getDate reads a local date-time in the system default zone and keeps only milliseconds,
		// so .123456 becomes 123 ms.
		assertEquals(Date.from(LocalDateTime.of(2020, 1, 2, 3, 4, 5, 123_000_000).atZone(ZoneId.systemDefault()).toInstant()),
				DateTimeHelper.getDate("2020-01-02 03:04:05.123456"));
		// With an offset the time is shifted: 03:04:05 at +05:30 is 21:34:05 UTC on the day
		// before.
		assertEquals(Date.from(Instant.parse("2020-01-01T21:34:05.100Z")), DateTimeHelper.getDate("2020-01-02 03:04:05.1 +05:30"));
		// The formatter is built from a sample and then parses text of the same shape; here a
		// two-digit fraction becomes 120 ms.
		DateTimeFormatter f = DateTimeHelper.getDateTimeFormatter("2020-01-02 03:04:05.12");
		assertEquals(LocalDateTime.of(2020, 1, 2, 3, 4, 5, 120_000_000), LocalDateTime.parse("2020-01-02 03:04:05.12", f));
		try {
			// Day and month split by slashes match no known shape, so a GGException is expected.
			DateTimeHelper.getDate("02/01/2020");
			fail("parsed");
		} catch (GGException expected) {
		}
	}

	@Test
	public void theTSeparatorAndAnOffsetWithoutFraction() {
		// A T between date and time is read like a space.
		assertEquals(LocalDateTime.of(2020, 1, 2, 3, 4, 5), DateTimeHelper.getTemporalDateTime("2020-01-02T03:04:05"));
		assertEquals(Date.from(Instant.parse("2020-01-01T21:34:05Z")), DateTimeHelper.getDate("2020-01-02T03:04:05 +05:30"));
		assertEquals(ZonedDateTime.of(2020, 1, 2, 3, 4, 5, 0, ZoneOffset.ofHoursMinutes(5, 30)),
				DateTimeHelper.getTemporalDateTime("2020-01-02 03:04:05 +05:30"));
	}

	@Test
	public void dateStringFormatsLazily() {
		Instant instant = Instant.parse("2020-01-02T03:04:05.123456789Z");
		DateString fromInstant = new DateString(instant);
		// fromInstant was made before this static setting, yet its toString is expected to use it,
		// so formatting happens when the text is asked for; legacy output keeps six fraction
		// digits.
		DateString.setUtcLegacyFormatter();
		assertEquals("2020-01-02 03:04:05.123456", fromInstant.toString());
		// A DateString from a ZonedDateTime at UTC equals the one built from the same instant and
		// gives that instant back.
		assertEquals(fromInstant, new DateString(instant.atZone(ZoneOffset.UTC)));
		assertEquals(instant, new DateString(instant.atZone(ZoneOffset.UTC)).getInstant());
		assertEquals("text", new DateString("text").toString());
		try {
			// A DateString built from text has no instant, so getInstant throws
			// IllegalStateException.
			new DateString("text").getInstant();
			fail("instant from text");
		} catch (IllegalStateException expected) {
		}
	}
}
