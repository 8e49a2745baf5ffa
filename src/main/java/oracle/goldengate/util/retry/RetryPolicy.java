package oracle.goldengate.util.retry;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oracle.goldengate.util.Config;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.PropertyWrapper;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specifies the retry policy: a default policy entry, plus optional
 * policy entries for specific exception classes.
 *
 * The policy determines (a) whether another attempt should be made, and
 * (b) optionally pauses before the next attempt based on the two parameters,
 * retryDelay and exponentialDelay.
 */
public class RetryPolicy implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(RetryPolicy.class);

    /** Default policy settings, used unless retry policies have been set for specific exceptions */
    private final PolicyEntry defaultPolicy = new PolicyEntry();
    
    /** Maps exception classes to retry policies. */
    private final LinkedHashMap<ClassMatch, PolicyEntry> exceptionPolicyMap = new LinkedHashMap<ClassMatch, PolicyEntry>();

    /** 
     * Exception policy set by the configuration-based constructors before the
     * properties are applied: any {@code java.lang.Exception}, no retries,
     * no delay, no exponential delay.
     */    
    public static final String DEFAULT_EXCEPTION_POLICY = " { java.lang.Exception, 0, 0ms, false} ";

    /**
     * Constructor
     * 
     * Creates policy mappings using a default {@link oracle.goldengate.util.Config}.
     * 
     * See {@link oracle.goldengate.util.retry.RetryPolicy#setExceptionPolicy(java.lang.String)}
     * for a list of configuration parameters. 
     */    
    public RetryPolicy() {
        // Goes through the Config constructor, so the catch-all exception entry is installed here
        // too.
        this(new Config());
    }

    /**
     * Constructor
     * 
     * Creates policy mappings using a {@link oracle.goldengate.util.Config}
     * file.
     * 
     * @param filename Name of the file.
     * See {@link oracle.goldengate.util.retry.RetryPolicy#setExceptionPolicy(java.lang.String)}
     * for a list of configuration parameters. 
     * See {@link oracle.goldengate.util.retry.RetryPolicy#DEFAULT_EXCEPTION_POLICY} for the
     * exception policy used if none is specified.
     */    
    public RetryPolicy(String filename) {
        this(new Config(filename, new Properties()));
    }

    /**
     * Constructor
     * 
     * Creates policy mappings using a {@link oracle.goldengate.util.Config}
     * reader.
     * 
     * @param props Reader with property settings. 
     * See {@link oracle.goldengate.util.retry.RetryPolicy#setExceptionPolicy(java.lang.String)}
     * for a list of configuration parameters. 
     * See {@link oracle.goldengate.util.retry.RetryPolicy#DEFAULT_EXCEPTION_POLICY} for the
     * exception policy used if none is specified.
     */    
    public RetryPolicy(Reader props) {
        this(new Config(props));
    }

    /**
     * Constructor
     * 
     * Creates policy mappings using a {@link oracle.goldengate.util.Config}
     * built from properties.
     * 
     * @param props Property settings. 
     * See {@link oracle.goldengate.util.retry.RetryPolicy#setExceptionPolicy(java.lang.String)}
     * for a list of configuration parameters. 
     * See {@link oracle.goldengate.util.retry.RetryPolicy#DEFAULT_EXCEPTION_POLICY} for the
     * exception policy used if none is specified.
     */    
    public RetryPolicy(Properties props) {
        this(new Config(props));
    }
    
    /**
     * Constructor
     * 
     * Creates policy mappings using a {@link oracle.goldengate.util.Config}.
     *
     * @param f Configuration object with property settings. 
     * See {@link oracle.goldengate.util.retry.RetryPolicy#setExceptionPolicy(java.lang.String)}
     * for a list of configuration parameters. 
     * See {@link oracle.goldengate.util.retry.RetryPolicy#DEFAULT_EXCEPTION_POLICY} for the
     * exception policy used if none is specified.
     */    
    public RetryPolicy(Config f) {

        // Installed before the properties are applied, so any Exception stops after the first
        // failure unless the configuration replaces this list.
        setExceptionPolicy(DEFAULT_EXCEPTION_POLICY);

        PropertyWrapper p = new PropertyWrapper(this);
        p.setProperties(f.getProperties());

    }


    /**
     * Constructor
     * @param attempts Number of attempts.
     */
    public RetryPolicy(int attempts) {
        // Leaves the exception map empty, so every decision uses only the default entry.
        defaultPolicy.setMaxRetry(attempts);
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  RETRY LOGIC
    //
    /**
     * @return true if should retry.  If {@code enableRetry} is false, will always
              return false regardless of the number of retries.
     */
    public boolean isRetryEnabled() {
        return defaultPolicy.isRetryEnabled();
    }

    /**
     * @param enableRetry  If true, enables retries.
     */
    public void setRetryEnabled(boolean enableRetry) {
        // Every decision checks this switch first, even when an exception entry would match.
        this.defaultPolicy.setRetryEnabled(enableRetry);
    }

    /**
     * @return Maximum number of attempts if an error occurs.
     */
    public int getMaxRetry() {
        return defaultPolicy.getMaxRetry();
    }

    /**
     * @param numRetry number of times to retry.
     */
    public void setMaxRetry(int numRetry) {
        defaultPolicy.setMaxRetry(numRetry);
    }

    /**
     * @return the exponentialDelay
     */
    public int getExponentialDelay() {
        return defaultPolicy.getExponentialDelay();
    }

    /**
     * @param exponentialDelay When pause is enabled, this determines
     *                         if and how we use exponential delay:
     *                          1 = no exponential delay (use a fixed delay)
     *                          >1 = multiplies the delay with each attempt.
     *                         Values below 1 are treated as 1.
     * Note: If exponentialDelay is > 1, then the delay increases on
     * each attempt based on the algorithm:
     * 
     * delayMS * exponentialDelay^attemptNum
     *
     */
    public void setExponentialDelay(int exponentialDelay) {
        // Example: 0 or -3 becomes 1, a fixed delay.
        defaultPolicy.setExponentialDelay((exponentialDelay > 0) ? exponentialDelay : 1);
    }
    
    /**
     * @param exponentialDelay boolean (true/false) or integer value. When pause is enabled, this determines
     *                         if and how we use exponential delay:
     *                          1 or false = no exponential delay (use a fixed delay)
     *                          true = 2
     *                          >1 = multiplies the delay with each attempt.
     * Note: If exponentialDelay is > 1, then the delay increases on
     * each attempt based on the algorithm:
     * 
     * delayMS * exponentialDelay^attemptNum
     *
     */
    public void setExponentialDelay(String exponentialDelay) {
        defaultPolicy.setExponentialDelay(parseExponentialDelay(exponentialDelay));
    }

    /**
     * @return the retry delay period.
     */ 
    public long getRetryDelayMS() {
        return defaultPolicy.getRetryDelayMS();
    }
    
    /**
     * @param retryDelay Time to wait between or before attempts, defined in
     *              milliseconds or as a string value, for example: "1sec" for 1 second.
     */
    public void setRetryDelay(String retryDelay) {
        defaultPolicy.setRetryDelayMS(Convert.parseTime(retryDelay));
    }
    
    /**
     * @param exceptionList  Property string defining an exception-based retry policy.
     * The string is split on '{' and '}' into policy entries, each of the form:
     * 
     *   { exception_class, max_retries[, retryDelay[, exponentialDelay]] }
     * 
     * Exception class names can start with the '@' sign to check the root
     * cause exception by its class, not the top-level one.
     * 
     * Subclasses are matched as well ({@code declaredClass.isInstance(exception)}),
     * and the first matching entry in the given order is used.
     * 
     * Any previously set exception policies are replaced.
     */
    public final void setExceptionPolicy(String exceptionList) {
        logger.debug("setExceptionPolicy, given string: \"" + exceptionList + "\"");
        // Splits on braces. Text between and around entries can yield blank items, which then fail
        // the size check below.
        ArrayList<String> policyList = Convert.stringToArray(exceptionList, "[{}]");
        setExceptionPolicy(policyList);
    }
    
    
    
    /**
     * @param policyList  List of exception-based retry policy definitions. Each
     * entry must use the following format:
     * 
     * {@code exception-class-name | @exception-class-name, numretry[, retry-delay[, exponential-delay]]}
     */
    private void setExceptionPolicy(ArrayList<String> policyList) {
        logger.debug("setExceptionPolicy, given list: " + Convert.listToString(policyList, "; "));
        // Replaces rather than merges: entries from any earlier call are dropped.
        exceptionPolicyMap.clear();

        String errMsg = "Retry policy for exceptions must contain at least two elements: exception class name, and number of retry attempts. ";
        for (int i=0; i<policyList.size(); ++i) {
            String entryStr = policyList.get(i).trim();

            ArrayList<String> exSpec = Convert.stringToArray(entryStr);

            //Expected: [0]=exception class name, [1]=num retries, (optional)[2]=retry delay, (optional)[3]=exponential delay
            if ((exSpec.size() < 2) || exSpec.size() > 4) {
                String s = errMsg + "Given input length: " + exSpec.size() 
                    + "; value: " + Convert.listToString(exSpec);
                logger.error(s);
                throw new ConfigException(s);                
            } else {
                // Fields not set here stay null and fall back to the default entry at read time.
                PolicyEntry exceptionPolicy = new PolicyEntry(this.defaultPolicy);

                try {
                    ClassMatch.MatchType matchType = ClassMatch.MatchType.TOP_LEVEL;
                    String exClassName = exSpec.get(0);
                    // A leading '@' switches matching to the root cause and is removed before the
                    // class is loaded.
                    if (exSpec.get(0).startsWith("@")) {
                        matchType = ClassMatch.MatchType.ROOT_CAUSE;
                        exClassName = exSpec.get(0).substring(1);
                    }
                    Class exClass = Class.forName(exClassName);
                    exceptionPolicy.setMaxRetry(Integer.parseInt(exSpec.get(1)));
                    if (exSpec.size() > 2) {
                        exceptionPolicy.setRetryDelayMS(Convert.parseTime(exSpec.get(2)));
                    }
                    if (exSpec.size() > 3) {
                        exceptionPolicy.setExponentialDelay(parseExponentialDelay(exSpec.get(3)));
                    }
                    // The same class and match type listed twice gives two map keys, because
                    // ClassMatch compares by identity. The earlier one is checked first.
                    this.exceptionPolicyMap.put(new ClassMatch(exClass, matchType), exceptionPolicy);
                    
                } catch (ClassNotFoundException cnfe) {
                    String s = errMsg + "Class not found: " + cnfe.getLocalizedMessage();
                    logger.error(s);
                    throw new ConfigException(s);                
                } catch (NumberFormatException nfe) {
                    String s = errMsg + nfe.getLocalizedMessage();
                    // Number and nested parse failures are rethrown as ConfigException with the
                    // shared message in front.
                    throw new ConfigException(s);
                } catch (ConfigException ce) {
                    String s = errMsg + ce.getLocalizedMessage();
                    throw new ConfigException(s);
                }
            }
        }
    }
    
    /**
     * @return the list of retry policies, by exception
     */
    protected LinkedHashMap<ClassMatch, PolicyEntry> getExceptionPolicy() {
        // Returns the live map, not a copy.
        return this.exceptionPolicyMap;
    }
    
    private int parseExponentialDelay(String exponentialDelayStr) throws NumberFormatException, ConfigException {
        int exponentialDelay = 1;
        String str = (exponentialDelayStr == null) ? "" : exponentialDelayStr.trim();
        // A leading digit means a number, clamped to at least 1. Otherwise only "true" (gives 2)
        // or "false" (gives 1) are accepted, in any case.
        if ((str.length() >= 1) && Character.isDigit(str.charAt(0))) {
            exponentialDelay = Math.max(1, Integer.parseInt(str));
        } else {
            exponentialDelay = (Boolean.parseBoolean(str)) ? 2 : 1;
            // Any other word, and blank or null input, is rejected here.
            if (!str.equalsIgnoreCase("true") && !str.equalsIgnoreCase("false")) {
                // only "true"/"false" or a number are accepted
                String s = "Exponential delay string could not be parsed: \"" + str + "\".";
                logger.error(s);
                throw new ConfigException(s);
            }
        }
        logger.trace("parsed exponential delay (given=\"" + exponentialDelayStr + "\"): " + exponentialDelay);
        return exponentialDelay;
    }

    /**
     * Checks if should continue retrying.
     * 
     * Uses the first exception policy matching the exception; if none
     * matches, falls back to {@link #isContinueRetry(int, boolean)}.
     * 
     * @param attempt Number of attempts that have been made.
     * @param exception Exception that occurred.
     * @param pause If true, pauses using the exponential delay and retry
     *              delay of the applied policy.
     * @return True if should continue retrying.
     */
    public boolean isContinueRetry(int attempt, Exception exception, boolean pause) {
        // Worked out once, before the loop, because several ROOT_CAUSE entries may need it.
        Throwable rootCause = Util.getCause(exception);
        if (logger.isDebugEnabled()) {
            logger.debug("Checking if should continue retrying "
                    + ((isRetryEnabled()) ? "(retry enabled);" : ": No, retry is Disabled.")
                    + " Condition=(attempt=" + attempt + ", "
                    + "exception=" + ((exception == null) ? "null" : exception.getClass()) + ", "
                    + "root cause=" + ((rootCause == null) ? "null" : rootCause.getClass()) + ")");
        }

        // The default switch overrides every exception entry.
        if (!isRetryEnabled()) return false;

        boolean retry = false;
        boolean exceptionClassFound = false;
        for (Map.Entry<ClassMatch, PolicyEntry> e : exceptionPolicyMap.entrySet()) {
            Class clazz = e.getKey().cls;
            ClassMatch.MatchType match = e.getKey().match;
            PolicyEntry p = e.getValue();
            if (logger.isTraceEnabled()) {
                logger.trace("Checking if policy applies... " 
                        + "Condition=(attempt=" + attempt + ", "
                        + "match type=" + match + "); "
                        + "Check policy=(" + clazz + ", " + p + ")");
            }
            
            Throwable exToCompare = null;
            switch (match) {
                case ROOT_CAUSE:    exToCompare = rootCause; break;
                case TOP_LEVEL:     exToCompare = exception; break;
                case IN_STACK_TRACE:
                    //not supported; falls back to the top-level exception
                    logger.warn("Matching any exception in stacktrace is unsupported. Matching top-level exception.");
                    exToCompare = exception; break;
            }

            // isInstance is false for null, so a null exception matches no entry and falls through
            // to the default.
            if (clazz.isInstance(exToCompare)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("    ==> " + match.getDesc() + " matches retry policy: " + clazz.getCanonicalName());
                }                
                exceptionClassFound = true;
                // Only the first matching entry is used. Its pause happens inside this call.
                retry = p.isContinueRetry(attempt, pause);
                break;
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("    ==> policy does not match exception: " + clazz.getCanonicalName());
                }            
            }
        }

        //if no matching exceptions, then take default settings
        if (!exceptionClassFound) {
            // This path checks that attempt >= 1; the exception-entry path above does not.
            retry = isContinueRetry(attempt, pause);
        }

        return retry;
    }
    
    /**
     * Checks if should continue retrying.
     * Use {@code isContinueRetry(attempt, exception, pause)} for a more granular use
     * of this class.
     * @param attempt Number of attempts that have been made.
     * @param pause If true, pauses using the {@link #getExponentialDelay()} and {@link #getRetryDelayMS()}.
     * @return True if should continue retrying based on the number of allowed retries specified
     */
    public boolean isContinueRetry(int attempt, boolean pause) {
        if (logger.isTraceEnabled()) {
            logger.trace("Checking if should continue retrying "
                    + ((isRetryEnabled()) ? "(retry enabled);" : ": No, retry is Disabled.")
                    + " Condition=(attempt=" + attempt + ", "
                    + "exception=[none]); "
                    + this.defaultPolicy);
        }

        // Attempts are counted from 1, so 0 or a negative value means the caller never counted an
        // attempt.
        if (attempt < 1) {
            throw new IllegalArgumentException("Total attempt count for an action must be greater than or equal to 1");
        }

        return this.defaultPolicy.isContinueRetry(attempt, pause);
    }
    //
    //  RETRY LOGIC
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        String s = this.defaultPolicy.toString();
        String exPolicies = Convert.mapToString(this.exceptionPolicyMap, "\n ");
        if (exPolicies.length() > 0) s += "\n " + exPolicies;
        return s;
    }


    @Override
    public int hashCode() {
        int hash = 5;
        hash = 19 * hash + (this.defaultPolicy != null ? this.defaultPolicy.hashCode() : 0);
        hash = 19 * hash + (this.exceptionPolicyMap != null ? this.exceptionPolicyMap.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RetryPolicy other = (RetryPolicy) obj;
        // Compares the default entries. An exception-map mismatch is checked separately below.
        if (this.defaultPolicy != other.defaultPolicy && !this.defaultPolicy.equals(other.defaultPolicy)) {
            return false;
        }
        // Map equality depends on ClassMatch keys, which compare by identity. Policies parsed
        // separately therefore do not compare equal.
        if (!this.exceptionPolicyMap.equals(other.exceptionPolicyMap)) {
            return false;
        }
        return true;
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    //  INTERNAL CLASSES
    //
    protected static class ClassMatch implements Serializable {
        protected Class cls;
        protected MatchType match;
        protected static enum MatchType{
            ROOT_CAUSE("root exception"), 
            TOP_LEVEL("top-level exception"),
            /**
             * Accepted as a value, but matching treats it like TOP_LEVEL and logs a warning.
             */
            IN_STACK_TRACE("exception in stack");

            private final String desc;
            MatchType(String str) { this.desc = str; }
            protected String getDesc() { return this.desc; }
        };

        /**
         * No equals or hashCode of its own, so each instance is a distinct map key.
         */
        ClassMatch(Class c, MatchType m) { this.cls = c; this.match = m; }

        @Override
        public String toString() {
            return "[" + cls.getSimpleName() + "/" + match.name() + "]";
        }
    }
    //
    //  INTERNAL CLASSES
    //
    ///////////////////////////////////////////////////////////////////////////

}
