/*
 * Callback for reporting an error message together with an exception and an escalate flag.
 */
package oracle.goldengate.util;

public interface ErrorReporter
{
    public void error (String message, Exception stackTrace, boolean escalate);
}
