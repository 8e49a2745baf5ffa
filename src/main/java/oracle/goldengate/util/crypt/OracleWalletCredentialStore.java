/*
 * Looks up a user name and password in a JPS credential store, using a domain to pick a credential
 * map and an alias to pick an entry in it. init keeps the alias/domain pair, sets the JPS config
 * system property if it is missing, and gets the store service from the JPS context.
 * getCredentials must be called after init: it refreshes the store, scans the domain's keys for
 * one whose alias part matches, and copies the entry's name and password into a Credentials
 * object. Library failures are logged and rethrown as ConfigException.
 */
package oracle.goldengate.util.crypt;

import java.security.AccessControlException;

import oracle.goldengate.util.ConfigException;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.CredStoreException;
import oracle.security.jps.service.credstore.PasswordCredential;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Provides Oracle Wallet implementation of the {@link CredentialStore}
 * </p>
 */
public class OracleWalletCredentialStore implements CredentialStore<OracleWalletCredentialStore.OracleWalletInput> {

	/**
	 * Lookup target: the domain selects a credential map and the alias is compared with the part
	 * of each key after the delimiter.
	 */
	public static class OracleWalletInput {
		private String alias;
		private String domain;

		public OracleWalletInput(String alias, String domain) {
			this.alias = alias;
			this.domain = domain;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public String getDomain() {
			return domain;
		}

		public void setDomain(String domain) {
			this.domain = domain;
		}

	}

	private final static Logger logger = LoggerFactory.getLogger(OracleWalletCredentialStore.class);

	/**
	 * Only the first occurrence splits a key; a key without it is compared whole, because indexOf
	 * returns -1 and the substring then starts at 0.
	 */
	public static final String ALIAS_HASHCODE_DELIMITER = "-";

	/**
	 * Default JPS CONFIG FILE PATH <GG_HOME>/ggjava/resources/config/jps-config-jse.xml
	 */

	public static String DEFAULT_JPS_CONFIG_FILE_PATH = "ggjava/resources/config/jps-config-jse.xml";

	/**
	 * JPS CONFIG Property key This set from the configuration path
	 */
	public static final String ORACLE_WALLET_JPS_CONFIG_PROP_KEY = "oracle.security.jps.config";

	/**
	 * Set by init and read by getCredentials without a null check, so init has to run first.
	 */
	private OracleWalletInput oracleWalletInput = null;

	private JpsContext jpsContext = null;

	private oracle.security.jps.service.credstore.CredentialStore credentialStore = null;

	@Override
	public void init(OracleWalletInput oracleWalletInput) throws ConfigException {

		this.oracleWalletInput = oracleWalletInput;
		try {

			// The default is written only when the property is absent or empty, so a value already
			// set in the JVM is kept; the default path is relative to the working directory.
			if (System.getProperty(ORACLE_WALLET_JPS_CONFIG_PROP_KEY) == null
					|| System.getProperty(ORACLE_WALLET_JPS_CONFIG_PROP_KEY).isEmpty()) {
				System.setProperty(ORACLE_WALLET_JPS_CONFIG_PROP_KEY, DEFAULT_JPS_CONFIG_FILE_PATH);
			}

			JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();

			jpsContext = ctxFactory.getContext();
			credentialStore = (oracle.security.jps.service.credstore.CredentialStore) jpsContext
					.getServiceInstance(oracle.security.jps.service.credstore.CredentialStore.class);

		} catch (JpsException jpsEx) {
			logger.error("Error initializing credential store", jpsEx);
			throw new ConfigException("Error initializing credential store", jpsEx);
		}
	}

	@Override
	public void close() {
	}

	@Override
	public Credentials getCredentials() {
		Credentials credentials = null;

		try {
			// Reloaded before every lookup so entries changed after init are seen.
			credentialStore.refresh();
			PasswordCredential pc = null;
			// A null map means the store does not know the domain.
			if (credentialStore.getCredentialMap(oracleWalletInput.getDomain()) == null) {
				logger.error(new StringBuilder().append("Invalid domain name ").append(oracleWalletInput.getDomain())
						.toString());
				throw new ConfigException(new StringBuilder().append("Invalid domain name ")
						.append(oracleWalletInput.getDomain()).toString());
			}
			for (String key : credentialStore.getCredentialMap(oracleWalletInput.getDomain()).keySet()) {
				// Example: key "12-alias1" yields "alias1", while "a-b-c" yields "b-c".
				int firstOccurrenceIndex = key.indexOf(ALIAS_HASHCODE_DELIMITER);
				String alias = key.substring(firstOccurrenceIndex + 1, key.length());
				if (oracleWalletInput.getAlias().equals(alias)) {
					pc = (PasswordCredential) credentialStore.getCredentialMap(oracleWalletInput.getDomain())
							.getCredential(key);

					credentials = new Credentials();

					credentials.setPassword(String.valueOf(pc.getPassword()));
					credentials.setUserName(pc.getName());
					// The first matching key wins and the scan stops.
					break;
				}
			}

			// pc is still null when no key matched, which includes an empty map.
			if (pc == null) {
				logger.error(new StringBuilder().append("Invalid alias name ").append(oracleWalletInput.getAlias())
						.toString());
				throw new ConfigException(new StringBuilder().append("Invalid alias name ")
						.append(oracleWalletInput.getAlias()).toString());
			}

		} catch (AccessControlException aex) {
			// Access denials and store errors both become ConfigException, so callers handle a
			// single type.
			logger.error("Error retrieving credentials from store", aex);
			throw new ConfigException("Error retrieving credentials from store", aex);
		} catch (CredStoreException cex) {
			logger.error("Error retrieving credentials from store", cex);
			throw new ConfigException("Error retrieving credentials from store", cex);
		}

		return credentials;
	}
}
