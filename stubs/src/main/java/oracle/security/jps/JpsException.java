/*
 * Stand-in for the platform security services, which no registry serves: only the members that
 * OracleWalletCredentialStore calls, reading credentials from a properties file.
 */
package oracle.security.jps;

public class JpsException extends Exception {
	private static final long serialVersionUID = 1L;

	public JpsException(String message, Throwable cause) {
		super(message, cause);
	}
}
