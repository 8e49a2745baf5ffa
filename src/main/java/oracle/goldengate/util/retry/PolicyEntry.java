package oracle.goldengate.util.retry;

import java.io.Serializable;

import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retry policy for a particular exception.
 */
public class PolicyEntry implements Serializable {
    /**
     * Single-value marker type so the private constructor below cannot be reached by any outside
     * caller.
     */
    private static enum CONSTANT { singleton };
    private static final Logger logger = LoggerFactory.getLogger(PolicyEntry.class);

    /**
     * Fallback values held by DEFAULT_SETTINGS. Every entry's getters fall back to them when
     * nothing is set along its defaults chain.
     */
    public static final int DEFAULT_RETRY_ATTEMPTS = 10;
    public static final int DEFAULT_RETRY_EXPONENTIAL_DELAY = 1;
    public static final long DEFAULT_RETRY_DELAY_MS = 0L;
    public static final boolean DEFAULT_RETRY_ENABLED = true;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic.
     */
    public static final long MAX_SLEEP_PERIOD = 24 * 60 * 60 * 1000; // 24 hrs

    //null means the value has not been set; the defaults are used instead
    private Boolean retryEnabled        = null;
    /**
     * Each unset field falls through to the same getter on the defaults entry at read time. A
     * later change to a parent entry therefore shows up in every child that has not set that field
     * itself.
     */
    private Integer maxRetry            = null;
    private Integer exponentialDelay    = null;
    private Long    retryDelayMS        = null;
    /**
     * Null only for DEFAULT_SETTINGS, which sets all four fields itself, so the getters never
     * follow a null chain.
     */
    private final PolicyEntry defaults;

    ///////////////////////////////////////////////////////////////////////////
    //
    //  CONSTRUCTORS
    //

    //Default constructor for private constant, DEFAULT_SETTINGS
    private PolicyEntry(CONSTANT s) {
        // Only DEFAULT_SETTINGS is built here. It ends the defaults chain because its initializer
        // fills every field.
        defaults = null;
    }

    /**
     * Default constructor
     */
    public PolicyEntry() {
        // DEFAULT_SETTINGS is declared after the logger, so it is already set when instances are
        // created at run time.
        this(DEFAULT_SETTINGS);
    }

    /**
     * PolicyEntry constructor that takes default values.
     * @param defaultSettings Default values if values are not set for the object. If null is given, uses
     *                        DEFAULT_SETTINGS.
     */
    public PolicyEntry(PolicyEntry defaultSettings) {
        // The defaults entry is kept by reference, not copied. Values are looked up each time they
        // are read.
        defaults = (defaultSettings != null) ? defaultSettings : DEFAULT_SETTINGS;
    }
    //
    //  CONSTRUCTORS
    //
    ///////////////////////////////////////////////////////////////////////////



    ///////////////////////////////////////////////////////////////////////////
    //
    //  RETRY LOGIC
    //
    /**
     * Checks if should continue retrying.
     * @param attempt Number of attempts that have been made.
     * @param pause If true, pauses using the {@link #getExponentialDelay()} and {@link #getRetryDelayMS()}.
     * @return True if should continue retrying based on the number of allowed retries specified
     */
    public boolean isContinueRetry(int attempt, boolean pause) {
        // Returns true while attempt <= maxRetry. With maxRetry 10, attempts 1 through 10 allow
        // another try, so the action can run up to 11 times. With maxRetry 0, the first failure
        // stops.
        boolean retry = false;
        if (isRetryEnabled() && (attempt <= getMaxRetry())) {
            retry = true;
            logger.info("Continue to retry: total attempts=" + attempt + "; " + this);
            // A zero or negative delay skips sleeping altogether, whatever the exponential factor.
            if (pause && (getRetryDelayMS() > 0L)) {
                //formula: delayMS (if exponential = 1) -or- exponentialDelay^attempt * delayMS
                long sleep_ms = (getExponentialDelay() == 1) ? getRetryDelayMS() : 
                                        (long) (Math.pow(getExponentialDelay(), attempt) * getRetryDelayMS());
                //don't sleep longer than the max sleep period
                long actualSleep = Math.min(MAX_SLEEP_PERIOD, ((sleep_ms < 0L) ? MAX_SLEEP_PERIOD : sleep_ms));
                // Example: exponentialDelay 2, retryDelayMS 100, attempt 3 gives 2^3 * 100 = 800
                // ms. A huge power saturates the long cast and is then capped at 24 hours.
                logger.info("Continue to retry: total attempts=" + attempt + "; "
                        + " ...sleeping before next retry: " + Convert.formatElapsedTime(actualSleep) 
                        + ((actualSleep >= MAX_SLEEP_PERIOD) ? " (limiting max sleep period to 24hrs). " : ". ") 
                        + toString());
                // Blocks the calling thread for the whole computed period; an interrupt ends the
                // retries and stays set for the caller.
                try {
                    Thread.sleep(actualSleep);
                }
                catch (InterruptedException t) {
                    Thread.currentThread().interrupt();
                    retry = false;
                }

            } else {
                logger.info("Continue to retry: total attempts=" + attempt + "; " + toString());

            }
        } else {
            logger.info("Do not continue to retry: total attempts=" + attempt + ". " + this);
        }

        return retry;
    }

    @Override
    public String toString() {
        // An exponential factor of 1 is shown as "no"; any other factor is shown as "*N".
        return "Retry policy: " 
                + "enableRetry=" + isRetryEnabled()
                + ", numRetry=" + getMaxRetry() 
                + ", exponentialDelay=" + ((getExponentialDelay() == 1) ? "no" : "*" + getExponentialDelay())
                + ", retryDelayMS=" + getRetryDelayMS();
    }
    //
    //  RETRY LOGIC
    //
    ///////////////////////////////////////////////////////////////////////////



    ///////////////////////////////////////////////////////////////////////////
    //
    //  ACCESSORS
    //

    /**
     * @param enabled  If true, enables retries.
     */
    public void setRetryEnabled(boolean enabled) {
        // Overridden in DEFAULT_SETTINGS to throw, as are the other three setters.
        this.retryEnabled = enabled;
    }

    /**
     * @param maxRetry number of times to retry.
     */
    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    /**
     * @param expDelay When pause is enabled, this determines
     *                 if and how we use exponential delay:
     *                  1 = no exponential delay (use a fixed delay)
     *                  >1 = multiplies the delay with each attempt.
     *
     * Note: If exponentialDelay is > 1, then the delay increases on
     * each attempt based on the algorithm:
     * 
     * delayMS * exponentialDelay^attemptNum
     *
     */
    public void setExponentialDelay(int expDelay) {
        // This entry takes the value as given. Clamping to at least 1 is done in RetryPolicy.
        this.exponentialDelay = expDelay;
    }

    /**
     * @param ms Delay interval, in milliseconds.
     */
    public void setRetryDelayMS(long ms) {
        this.retryDelayMS = ms;
    }

    /**
     * @return True if should retry.  If {@code enableRetry} is false, will always
                  return false regardless of the number of retries.
     */
    public boolean isRetryEnabled() {
        // Set value first, otherwise the defaults entry, and so on up to DEFAULT_SETTINGS.
        return (retryEnabled != null) ? retryEnabled: defaults.isRetryEnabled();
    }

    /**
     * @return Maximum number of attempts if an error occurs.
     */
    public int getMaxRetry() {
        return (maxRetry != null) ? maxRetry: defaults.getMaxRetry();
    }

    /**
     * @return When pause is enabled, this determines
     *                         if and how we use exponential delay:
     *                          1 = no exponential delay (use a fixed delay)
     *                          >1 = multiplies the delay with each attempt.
     *
     */
    public int getExponentialDelay() {
        return (exponentialDelay != null) ? exponentialDelay: defaults.getExponentialDelay();
    }

    /**
     * @return Delay interval, in milliseconds.
     */
    public long getRetryDelayMS() {
        return (retryDelayMS != null) ? retryDelayMS : defaults.getRetryDelayMS();
    }
    //
    //  ACCESSORS
    //
    ///////////////////////////////////////////////////////////////////////////
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    //  STATIC VALUES
    //
    /** Default policy; immutable. */
    private final static PolicyEntry DEFAULT_SETTINGS = new PolicyEntry(CONSTANT.singleton) {
        { 
            // Fields are assigned directly because the overridden setters below throw.
            super.retryEnabled = DEFAULT_RETRY_ENABLED;
            super.maxRetry = DEFAULT_RETRY_ATTEMPTS;
            super.exponentialDelay = DEFAULT_RETRY_EXPONENTIAL_DELAY;
            super.retryDelayMS = DEFAULT_RETRY_DELAY_MS;
        }
        @Override
        public final void setRetryEnabled(boolean x) { disable(); }
        @Override
        public final void setMaxRetry(int x) { disable(); }
        @Override
        public final void setExponentialDelay(int x) { disable(); }
        @Override
        public final void setRetryDelayMS(long x) { disable(); }
        
        // Shared by all four setters, so the shared default entry cannot be changed through any of
        // them.
        private final void disable() {
            throw new UnsupportedOperationException("Default policy entry is immutable and can not be changed.");
        }
    };
    //
    // STATIC VALUES
    //
    ///////////////////////////////////////////////////////////////////////////

}
