/*
 * Tests SettableClock, which starts at a fixed date and moves only when told to, and
 * InstanceCounter, which counts up and down and logs when the count drops. Log messages are
 * captured by attaching LogCapture to this test class's logger.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class SmallHelpersTest {

	@Test
	public void settableClockStartsAtItsDateAndAdvancesOnRequest() {
		SettableClock clock = new SettableClock();
		assertEquals("2008-01-15 12:34:56.000", clock.getTimeAsStr());
		// Adding 5 to SECOND turns 12:34:56 into 12:35:01, so the seconds roll over into the
		// minutes.
		clock.setTime(Calendar.SECOND, 5);
		assertEquals("2008-01-15 12:35:01.000", clock.getTimeAsStr());
		clock.setDateFormat("dd/MM/yyyy HH:mm");
		clock.setTime("01/02/2020 10:20");
		assertEquals("01/02/2020 10:20", clock.getTimeAsStr());
		// The copy constructor must carry over the same time.
		assertEquals(clock.getTime(), new SettableClock(clock).getTime());
	}

	@Test
	public void instanceCounterCountsUpAndDownAndWarnsBelowZero() {
		LogCapture capture = new LogCapture(SmallHelpersTest.class);
		List<String> warnings = capture.messages;
		try {
			InstanceCounter counter = new InstanceCounter(1, SmallHelpersTest.class);
			counter.increment();
			counter.increment();
			counter.decrement();
			assertEquals(1, counter.getCount());
			assertEquals("#1 of class=SmallHelpersTest", counter.toString());
			// Reaching zero already logs one message; the next decrement, to -1, adds the
			// below-zero warning checked at index 1.
			counter.decrement();
			assertEquals(1, warnings.size());
			counter.decrement();
			assertEquals(-1, counter.getCount());
			assertEquals(2, warnings.size());
			assertTrue(warnings.get(1), warnings.get(1).startsWith("Decrementing instance count below zero"));
		} finally {
			capture.close();
		}
	}
}
