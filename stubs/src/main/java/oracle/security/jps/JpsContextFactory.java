/*
 * Stand-in for the platform security services, which no registry serves: only the members that
 * OracleWalletCredentialStore calls, reading credentials from a properties file.
 */
package oracle.security.jps;

import java.io.File;

import oracle.security.jps.service.credstore.CredentialStore;

public class JpsContextFactory {

	public static JpsContextFactory getContextFactory() throws JpsException {
		return new JpsContextFactory();
	}

	/**
	 * Reads the file named by the system property oracle.security.jps.config, whose entries are
	 * &lt;map name&gt;/&lt;credential key&gt;=&lt;user name&gt;/&lt;password&gt;.
	 */
	public JpsContext getContext() throws JpsException {
		return new JpsContext(new CredentialStore(new File(System.getProperty("oracle.security.jps.config"))));
	}
}
