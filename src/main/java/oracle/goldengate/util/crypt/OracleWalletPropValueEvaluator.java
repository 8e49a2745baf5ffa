/*
 * Turns property values written as ORACLEWALLETUSERNAME[alias domain] or
 * ORACLEWALLETPASSWORD[alias domain] into the stored user name or password. evaluateAndGetValue
 * filters by property key. unwrap strips the tag. getAliasAndDomain splits the inner text into
 * alias and domain, and double quotes allow names with spaces. getCredentials opens a new
 * OracleWalletCredentialStore for every lookup. A null return means the value was not handled
 * here.
 */
package oracle.goldengate.util.crypt;

import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.PropertyValueEvaluator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Oracle Wallet Implementation of {@link PropertyValueEvaluator}
 * </p>
 * <p>
 * Syntax <br/>
 * 
 * ORACLEWALLETUSERNAME[Alias Domain] ORACLEWALLETPASSWORD[Alias Domain]
 * </p>
 */
public class OracleWalletPropValueEvaluator implements PropertyValueEvaluator {
	private final static Logger logger = LoggerFactory.getLogger(OracleWalletPropValueEvaluator.class);
	public static final String OW_USERNAME_OPEN = "ORACLEWALLETUSERNAME[";
	public static final String OW_USERNAME_CLOSE = "]";
	public static final String OW_PASSWORD_OPEN = "ORACLEWALLETPASSWORD[";
	public static final String OW_PASSWORD_CLOSE = "]";
	public static final String OW_ALIAS_DOMAIN_DELIMITER = " ";

	/**
	 * Matched as substrings of the lowercased key, so "db.Password" and "myusername" both qualify.
	 */
	private static final String[] applicableProperties = new String[] { "username", "password" };

	@Override
	public Object evaluateAndGetValue(String key, Object propertyValue) {
		String keyLowerCase = key.toLowerCase();
		for (String propName : applicableProperties) {
			if (keyLowerCase.contains(propName)) {

				// The tag decides the field returned, not the key. A username-tagged value gives
				// the user name even under a password key, and the password tag is tried only when
				// the username tag does not match.
				Result result = unwrapOWUserName(propertyValue.toString());
				if (result.isValid()) {
					return getCredentials(result).getUserName();
				}
				result = unwrapOWPassword(propertyValue.toString());
				if (result.isValid()) {
					return getCredentials(result).getPassword();
				}
				// The search ends after the first matching property name, so a value with neither
				// tag returns null.
				break;
			}
		}
		return null;
	}

	/**
	 * A new store is created, initialised and queried on each call, so nothing is cached between
	 * evaluations.
	 */
	private Credentials getCredentials(Result result) {
		OracleWalletCredentialStore.OracleWalletInput oracleWalletInput = new OracleWalletCredentialStore.OracleWalletInput(
				result.getAlias(), result.getDomain());
		CredentialStore<OracleWalletCredentialStore.OracleWalletInput> credentialStore = new OracleWalletCredentialStore();
		credentialStore.init(oracleWalletInput);
		return credentialStore.getCredentials();
	}

	private Result unwrapOWUserName(String val) throws ConfigException {
		return unwrap(val, OW_USERNAME_OPEN, OW_USERNAME_CLOSE);
	}

	private Result unwrapOWPassword(String val) throws ConfigException {
		return unwrap(val, OW_PASSWORD_OPEN, OW_PASSWORD_CLOSE);
	}

	private Result getAliasAndDomain(String unwrappedStr) throws ConfigException {
		final Result result = new Result();
		// A single space splits the text. "a b" gives two tokens, "a b " still gives two because
		// split drops trailing empty strings, and a leading space makes an empty first token,
		// which the startsWith check rejects.
		String[] arr = unwrappedStr.split(OW_ALIAS_DOMAIN_DELIMITER);
		if ((arr.length < 2) || unwrappedStr.startsWith(" ")) {
			logger.error(
					"Unable to parse Alias and Domain Name. Alias and Domain Name should be seperated by \" \"(space)");
			throw new ConfigException(
					"Unable to parse Alias and Domain Name. Alias and Domain Name should be seperated by \" \"(space)");
		} else {
			// With exactly two tokens, any quotes stay part of the names: "\"x\" y" yields alias
			// "\"x\"".
			if (arr.length == 2) {
				result.setAlias(arr[0]);
				result.setDomain(arr[1]);
				result.setValid(true);
				return result;
			}
			// ALIAS and/or DOMAIN name contains space
			// Quoting is recognized only by a closing quote followed by a space for the alias and
			// a space followed by an opening quote for the domain.
			boolean isAliasQuoted = unwrappedStr.startsWith("\"") && unwrappedStr.indexOf("\" ") > 0;
			// Both checks use the first occurrence of quote-space and space-quote to find where
			// the names end.
			boolean isDomainQuoted = unwrappedStr.indexOf(" \"") > 0 && unwrappedStr.endsWith("\"");

			if (isAliasQuoted && isDomainQuoted) {
				// Both ALIAS and DOMAIN Name are properly quoted; the names are taken without quotes
				result.setAlias(unwrappedStr.substring(1, unwrappedStr.indexOf("\" ")));
				// Example: "\"my alias\" \"my dom\"" has quote-space at 9, giving alias
				// substring(1, 9) = "my alias", and space-quote at 10, giving domain substring(12,
				// 18) = "my dom".
				result.setDomain(unwrappedStr.substring(unwrappedStr.indexOf(" \"") + 2, unwrappedStr.length() - 1));
			} else if (isAliasQuoted) {
				// Everything after the alias's closing quote and space is the domain, so any
				// further space there means an unquoted domain with spaces.
				String domain = unwrappedStr.substring(unwrappedStr.indexOf("\" ") + 2, unwrappedStr.length());
				if (domain.contains(" ")) {
					logger.error(
							"Invalid Domain name configuration. Domain name contains space but not quoted ");
					throw new ConfigException(
							"Invalid Domain name configuration. Domain name contains space but not quoted");
				}
				// Alias is quoted but not Domain
				result.setAlias(unwrappedStr.substring(1, unwrappedStr.indexOf("\" ")));
				result.setDomain(domain);
			} else if (isDomainQuoted) {
				// Everything before the first space-quote is the alias; a space inside it means an
				// unquoted alias with spaces.
				String alias = unwrappedStr.substring(0, unwrappedStr.indexOf(" \""));
				if (alias.contains(" ")) {
					logger.error(
							"Invalid Alias name configuration. Alias name contains space but not quoted ");
					throw new ConfigException(
							"Invalid Alias name configuration. Alias name contains space but not quoted");
				}
				// Domain is quoted but not Alias
				result.setAlias(alias);
				result.setDomain(unwrappedStr.substring(unwrappedStr.indexOf(" \"") + 2, unwrappedStr.length() - 1));
			} else {
				// Three or more tokens with neither part quoted
				logger.error(
						"Invalid Alias and Domain name configuration. Alias or Domain name contains space but not quoted ");
				throw new ConfigException(
						"Invalid Alias and Domain name configuration. Alias or Domain name contains space but not quoted");
			}
			// Reached only by the quoted forms; every rejected form has already thrown.
			result.setValid(true);
			return result;
		}
	}

	/**
	 * The tag must start at offset 0, and the close is the last "]", so a "]" inside the names is
	 * kept. Any text after the last "]" is dropped.
	 */
	private Result unwrap(String val, String openTag, String closeTag) {
		Result result = new Result();
		if (val == null)
			return result;
		int open = val.indexOf(openTag);
		int close = val.lastIndexOf(closeTag);
		// Example: "ORACLEWALLETUSERNAME[alias1 domain1]" has open 0 and close at its last index,
		// giving "alias1 domain1".
		if ((!(open == 0 && close >= 0 && close >= open)))
			return result;
		String unwrappedStr = val.substring(openTag.length(), close);
		return getAliasAndDomain(unwrappedStr);
	}

	/**
	 * isValid false by default marks a value not in this syntax, so the caller can try the other
	 * tag or return null.
	 */
	private static class Result {
		private boolean isValid = false;
		private String alias;
		private String domain;

		public boolean isValid() {
			return isValid;
		}

		public void setValid(boolean isValid) {
			this.isValid = isValid;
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
}
