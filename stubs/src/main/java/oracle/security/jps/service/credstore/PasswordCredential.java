/*
 * Stand-in for the platform security services, which no registry serves: only the members that
 * OracleWalletCredentialStore calls, reading credentials from a properties file.
 */
package oracle.security.jps.service.credstore;

public class PasswordCredential {
	private final String name;
	private final char[] password;

	PasswordCredential(String name, char[] password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public char[] getPassword() {
		return password;
	}
}
