/*
 * Stand-in for the platform security services, which no registry serves: only the members that
 * OracleWalletCredentialStore calls, reading credentials from a properties file.
 */
package oracle.security.jps;

import oracle.security.jps.service.credstore.CredentialStore;

public class JpsContext {
	private final CredentialStore credentialStore;

	JpsContext(CredentialStore credentialStore) {
		this.credentialStore = credentialStore;
	}

	public Object getServiceInstance(Class<?> type) {
		return type.isInstance(credentialStore) ? credentialStore : null;
	}
}
