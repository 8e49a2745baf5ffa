/*
 * Stand-in for the platform security services, which no registry serves: only the members that
 * OracleWalletCredentialStore calls, reading credentials from a properties file.
 */
package oracle.security.jps.service.credstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CredentialStore {
	private final File file;
	private Map<String, CredentialMap> maps;

	public CredentialStore(File file) throws CredStoreException {
		this.file = file;
		refresh();
	}

	/**
	 * Reads the file again; each entry is &lt;map&gt;/&lt;key&gt;=&lt;user&gt;/&lt;password&gt;,
	 * both split at the first '/'.
	 */
	public void refresh() throws CredStoreException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			throw new CredStoreException("Cannot read credential store " + file, e);
		}
		Map<String, CredentialMap> loaded = new HashMap<String, CredentialMap>();
		for (String name : props.stringPropertyNames()) {
			int slash = name.indexOf('/');
			String value = props.getProperty(name);
			int sep = value.indexOf('/');
			if (slash < 0 || sep < 0) {
				continue;
			}
			CredentialMap map = loaded.get(name.substring(0, slash));
			if (map == null) {
				map = new CredentialMap();
				loaded.put(name.substring(0, slash), map);
			}
			map.put(name.substring(slash + 1),
					new PasswordCredential(value.substring(0, sep), value.substring(sep + 1).toCharArray()));
		}
		maps = loaded;
	}

	public CredentialMap getCredentialMap(String name) throws CredStoreException {
		return maps.get(name);
	}
}
