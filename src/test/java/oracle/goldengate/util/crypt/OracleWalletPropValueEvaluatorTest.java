/*
 * Tests resolving ORACLEWALLETUSERNAME[...] and ORACLEWALLETPASSWORD[...] references against a
 * credential store. Before any test runs, the class writes a properties file as the store and
 * points the store's system property at it. The property is cleared after the last test. A
 * reference names the alias first and then the domain, and a store key starts with the domain and
 * ends with the alias.
 */
package oracle.goldengate.util.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.goldengate.util.Config;
import oracle.goldengate.util.ConfigException;

public class OracleWalletPropValueEvaluatorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void writeCredentials() throws Exception {
		File store = tmp.newFile("credentials.properties");
		// Each value is user, slash, password; the second entry shows the password keeps every
		// later slash. The backslashes keep spaces inside property keys, and ISO-8859-1 is the
		// encoding Properties files are read with.
		Files.write(store.toPath(), ("sales/1a2b-db1=scott/tiger\n"
				+ "my\\ domain/77-my\\ alias=ann/secret/with/slash\n").getBytes(StandardCharsets.ISO_8859_1));
		// The property must be set before any evaluator reads the store.
		System.setProperty(OracleWalletCredentialStore.ORACLE_WALLET_JPS_CONFIG_PROP_KEY, store.getPath());
	}

	@AfterClass
	public static void clear() {
		System.clearProperty(OracleWalletCredentialStore.ORACLE_WALLET_JPS_CONFIG_PROP_KEY);
	}

	@Test
	public void configResolvesWalletReferences() {
		// Only the userName and password properties are resolved; the same reference under "other"
		// stays as literal text.
		Config c = new Config(new StringReader("db.userName=ORACLEWALLETUSERNAME[db1 sales]\n"
				+ "db.password=ORACLEWALLETPASSWORD[db1 sales]\n"
				+ "other=ORACLEWALLETPASSWORD[db1 sales]\n"));
		assertEquals("scott", c.getProperty("db.userName"));
		assertEquals("tiger", c.getProperty("db.password"));
		assertEquals("ORACLEWALLETPASSWORD[db1 sales]", c.getProperty("other"));
	}

	@Test
	public void quotedAliasAndDomainHoldSpaces() {
		OracleWalletPropValueEvaluator e = new OracleWalletPropValueEvaluator();
		// Quotes let the alias and the domain contain spaces.
		assertEquals("secret/with/slash", e.evaluateAndGetValue("password", "ORACLEWALLETPASSWORD[\"my alias\" \"my domain\"]"));
		assertEquals("ann", e.evaluateAndGetValue("username", "ORACLEWALLETUSERNAME[\"my alias\" \"my domain\"]"));
	}

	@Test
	public void unknownAliasOrDomainIsAConfigException() {
		OracleWalletPropValueEvaluator e = new OracleWalletPropValueEvaluator();
		try {
			// The message names the failing part: db2 is unknown as an alias, and hr as a domain.
			e.evaluateAndGetValue("password", "ORACLEWALLETPASSWORD[db2 sales]");
			fail("unknown alias resolved");
		} catch (ConfigException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Invalid alias name db2"));
		}
		try {
			e.evaluateAndGetValue("password", "ORACLEWALLETPASSWORD[db1 hr]");
			fail("unknown domain resolved");
		} catch (ConfigException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Invalid domain name hr"));
		}
	}
}
