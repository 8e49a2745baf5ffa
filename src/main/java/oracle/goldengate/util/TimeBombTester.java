/*
 * Forces test crashes on a timer, but only when the system property oracle.goldengate.testCase is
 * nonzero. Each instance is a scheduled job holding a Testable target, which is either passed in
 * or a private ReadyToCrash bound to this run's test case. When the job runs, execute logs the
 * message and, in test mode, arms the target. Code under test then polls isReadyToCrash with its
 * own case number to decide whether to crash.
 */
package oracle.goldengate.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeBombTester extends ScheduledJob implements Testable {
    private static final Logger logger = LoggerFactory
                                 .getLogger(TimeBombTester.class);
    
    /**
     * This test case to run.
     */
    public static final Integer runTestCase = 
        Integer.getInteger("oracle.goldengate.testCase", 0);
    
    /**
     * The default delay in seconds.
     */
    public static final Integer defaultDelay = 
        Integer.getInteger("oracle.goldengate.testDelay", 5);
    
    /**
     * Set to true if a test case was given.
     */
    public static final boolean testModeEnabled = runTestCase != 0;

    static {
        // Logged once, when the class loads, so a forced-crash run is visible in the logs.
        if (testModeEnabled) {
            logger.warn("====Running in TEST MODE!!! A crash will be forced. "
                + "===> TESTCASE: " + runTestCase);
        }
    }

    /**
     * Placeholder for the test case of this instance of the tester
     */
    public final int testCase = runTestCase;

    /**
     * An exception signalling a forced test crash.
     */
    public static class TimeBombException extends GGException {

        public TimeBombException(String msg) {
            super(msg);
        }
    }
    private final String msg;

    private final Testable target;

    /**
     * Default target; the volatile flag lets a poll on another thread see the arming done when the
     * job runs.
     */
    private static class ReadyToCrash implements Testable {

        private volatile Boolean ready = Boolean.FALSE;
        private final int testC;

        public ReadyToCrash(int testC) {
            this.testC = testC;
        }

        @Override
        public void setReadyToCrash(boolean b) {
            this.ready = b;
        }

        @Override
        public boolean isReadyToCrash(int test) {
            // A testC of -1 matches every case; for example, testC 3 answers true only to
            // isReadyToCrash(3), and only after it has been armed.
            if (ready && ((testC == test) || (testC == -1))) {
                return true;
            }
            return false;
        }

    }

    /**
     * Outside test mode the delay is 0 and, because the ternary short-circuits, the time string is
     * never parsed, so a bad string cannot throw here; in test mode the parsed value, with seconds
     * as the default unit, is divided by 1000.
     */
    public TimeBombTester(String time, String msg, Testable t) {
        super(!testModeEnabled ? 0L
            : Convert.parseTime(time, Units.TIME.second) / 1000L, 0L);
        this.msg = msg;
        target = t;
        if (testModeEnabled) {
            logger.warn("Test mode enabled, will attempt to crash after: "
                + time);
        }
    }

    /**
     * Uses defaultDelay, which comes from oracle.goldengate.testDelay and is 5 seconds when that
     * property is unset.
     */
    public TimeBombTester(String msg) {
        this(defaultDelay, msg);
    }

    public TimeBombTester(int secs, String msg) {
        super(!testModeEnabled ? 0L : secs, 0L);
        this.msg = msg;
        target = new ReadyToCrash(testCase);
        if (testModeEnabled) {
            logger.warn("Test mode enabled, will attempt to crash after: "
                + secs + " seconds");
        }
    }

    @Override
    public void setReadyToCrash(boolean b) {
        target.setReadyToCrash(b);
    }

    @Override
    public boolean isReadyToCrash(int testCase) {
        return target.isReadyToCrash(testCase);
    }

    /**
     * Logs the message on every run, but arms the target only in test mode, so outside it the
     * default target never reports ready.
     */
    @Override
    public void execute() {
        logger.warn(msg);
        if (testModeEnabled) {
            target.setReadyToCrash(true);
        }
    }

    public static ScheduledJob getTimeBomb(int delaySecs, String msg) {
        return new TimeBombTester(delaySecs, msg);
    }

}
