/*
 * Stand-in for the platform security services, which no registry serves: only the members that
 * OracleWalletCredentialStore calls, reading credentials from a properties file.
 */
package oracle.security.jps.service.credstore;

import oracle.security.jps.JpsException;

public class CredStoreException extends JpsException {
	private static final long serialVersionUID = 1L;

	public CredStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
