/*
 * Drives the KryptoUtil command line through runMain, which returns the resulting text, or null
 * when it produces none. The tests cover encryption and decryption with a key file, a DES
 * transform and the interactive console. Console input comes from swapping System.in in the
 * console helper.
 */
package oracle.goldengate.util.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KryptoUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void encryptsAndDecryptsWithTheSameKeyFile() throws Exception {
		String key = new File(tmp.getRoot(), "my.key").getPath();
		String encrypted = new KryptoUtil().runMain(new String[] { "-keyfile", key, "secret text" });
		// Encrypting with a key file that does not yet exist creates it, and that same file then
		// decrypts the text.
		assertTrue(new File(key).exists());
		assertNotEquals("secret text", encrypted);
		assertEquals("secret text", new KryptoUtil().runMain(new String[] { "-keyfile", key, "-decrypt", encrypted }));
		// Without any text to process, the result is null.
		assertNull(new KryptoUtil().runMain(new String[] { "-keyfile", key }));

		String des = new File(tmp.getRoot(), "des.key").getPath();
		// -transform picks the cipher, and a DES key file is decrypted with the same transform.
		String encryptedDes = new KryptoUtil().runMain(new String[] { "-keyfile", des, "-transform", "DES", "-encrypt", "x" });
		assertEquals("x", new KryptoUtil().runMain(new String[] { "-keyfile", des, "-transform", "DES", "-decrypt", encryptedDes }));
	}

	private static String console(String typed, String... args) throws Exception {
		// System.in is global, so the old stream is put back in finally even when runMain throws.
		InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
		try {
			return new KryptoUtil().runMain(args);
		} finally {
			System.setIn(stdin);
		}
	}

	@Test
	public void theConsoleQuitsWithNoResult() throws Exception {
		String key = new File(tmp.getRoot(), "my.key").getPath();
		assertNull(console("q\n", "-keyfile", key, "-console"));
		assertNull(console("\n", "-keyfile", key, "-console"));
		assertNull(console("q\n", "-keyfile", key, "-console", "-encrypt"));
		// None of the console runs that quit or got an empty line created the key file.
		assertFalse(new File(key).exists());
		String encrypted = console("hello\n", "-keyfile", key, "-console", "-encrypt");
		assertEquals("hello", console(encrypted + "\n", "-keyfile", key, "-console", "-decrypt"));
		// Without a mode flag, the console reads "d" to choose decryption and then the encrypted
		// line.
		assertEquals("hello", console("d\n" + encrypted + "\n", "-keyfile", key, "-console"));
	}
}
