/*
 * Stand-in for the platform security services, which no registry serves: only the members that
 * OracleWalletCredentialStore calls, reading credentials from a properties file.
 */
package oracle.security.jps.service.credstore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CredentialMap {
	private final Map<String, PasswordCredential> credentials = new LinkedHashMap<String, PasswordCredential>();

	void put(String key, PasswordCredential credential) {
		credentials.put(key, credential);
	}

	public Set<String> keySet() {
		return credentials.keySet();
	}

	public PasswordCredential getCredential(String key) {
		return credentials.get(key);
	}
}
