/*
 * Counts instances of one class: increment adds one and decrement subtracts one, and each change
 * is logged at debug level through a logger named after that class. When a limit is set, a count
 * above it logs a warning. At debug level that warning also carries the current stack trace and
 * the traces of earlier creations, which are collected in prevStackTrace.
 */
package oracle.goldengate.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The instance counter helps tracking leaks of a class by incrementing a counter
 * for each instance created and decrementing the counter when the instance
 * is destroyed.
 */
public class InstanceCounter
{
    private int count = 0;
    /**
     * -1 means no limit; the one-argument constructor passes -1.
     */
    private int maxAllowed = 0;

    private final Logger logger;
    private final String clsName;
    /**
     * Debug-only record of creation stack traces, printed when the limit is exceeded.
     */
    private String prevStackTrace = "";

    public InstanceCounter(Class c){
        this(-1, c);
    }

    public InstanceCounter(int max, Class c) {
        logger = LoggerFactory.getLogger(c);
        maxAllowed = max;
        this.clsName = c.getSimpleName();
        count = 0;
    }

    public final void increment()
    {
        count ++;
        if (logger.isDebugEnabled())
            logger.debug("Constructing instance of " + this.clsName + " (#" + count + ")");
        // Example with maxAllowed 2: the third increment makes count 3 and logs "More than 2
        // instances created (3)". At debug level it then appends its own trace, so later excess
        // instances list every earlier one.
        if (maxAllowed != -1 && count > maxAllowed) {
            String warnMsg = "More than " + maxAllowed + " instances created (" + count + "): " + this.clsName;
            if (logger.isDebugEnabled())
                warnMsg += " => " + Util.getStackTrace().replace("\n", ", ");
            logger.warn(warnMsg);
            if (logger.isDebugEnabled()) {
                logger.debug("==>  " + this.prevStackTrace);
                prevStackTrace += "\n    ==> instance (" + count + " of max="+ maxAllowed +"): " +
                        this.clsName + " => " + Util.getStackTrace().replace("\n", ", ");
            }
        }
        else if (logger.isDebugEnabled() && maxAllowed != -1) {
            // Within the limit the record is replaced rather than appended, so it holds only the
            // most recent in-limit creation.
            prevStackTrace = "Previous Incarnations(s) =>  \n" +
                    "   ==> instance (" + count + " of max="+ maxAllowed +"): " + this.clsName +
                    " => " + Util.getStackTrace().replace("\n", ", ");
        }
    }

    public final void decrement()
    {
        if (logger.isDebugEnabled())
            logger.debug("Destructing instance of " + this.clsName + " (#" + getCount() + ")");
        // The warning does not stop the decrement, so the count goes negative and later messages
        // show that value.
        if (count <= 0) {
            String warnMsg = "Decrementing instance count below zero (" + count + "): " + this.clsName;
            if (logger.isDebugEnabled())
                warnMsg += " => " + Util.getStackTrace().replace("\n", ", ");
            logger.warn(warnMsg);
        }
        count --;
    }

    public String toString()
    {
        return "#" + count + " of class=" + this.clsName;
    }

    public int getCount()
    {
        return count;
    }

}
