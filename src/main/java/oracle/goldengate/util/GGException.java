/*
 * Unchecked exception carrying a message and, optionally, the exception that caused it.
 */
package oracle.goldengate.util;

public class GGException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public GGException (String msg)
	{
		super(msg);
	}

	public GGException (String msg, Exception cause)
	{
		super(msg, cause);
	}
}
