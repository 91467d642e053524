/*
 * Runs Crypto.main end to end by swapping in a buffer for standard output and checking the text it
 * prints. Before any test, one key pair is generated and "some text" is signed once. The keys and
 * signature are kept in static fields, which later tests reuse to check output formats and verify
 * results.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Crypto.main as a user does and checks what it prints.
 */
public class CryptoTest {
	private static final String HEX = "[0-9A-F]+";
	private static String[] keys;
	private static String pub;
	private static String priv;
	private static String sig;

	// Runs main with the given arguments and returns what it printed, trimmed.
	private static String run(String... args) {
		// Restoring the saved stream in finally keeps later output going to the console even when
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Crypto.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString().trim();
	}

	@BeforeClass
	public static void genKeyAndSign() {
		// The \R pattern matches any line break, so the split works on every platform.
		keys = run("genKey").split("\\R");
		// Stripping the label leaves bare hex, which can be passed back to main as an argument.
		pub = keys[0].replaceFirst("^Public:", "");
		priv = keys[1].replaceFirst("^Private:", "");
		sig = run("sign", "some text", priv);
	}

	@Test
	public void noArgumentsPrintsUsage() {
		String[] lines = run().split("\\R");
		assertEquals(3, lines.length);
		assertEquals("java -jar Crypto.jar genKey", lines[2]);
	}

	@Test
	public void genKeyPrintsHexKeyPair() {
		assertEquals(2, keys.length);
		assertTrue(keys[0], keys[0].matches("Public:" + HEX));
		assertTrue(keys[1], keys[1].matches("Private:" + HEX));
	}

	@Test
	public void signPrintsHexSignature() {
		assertTrue(sig, sig.matches(HEX));
	}

	@Test
	public void verifyOfSignaturePrintsTrue() {
		assertEquals("true", run("verify", "some text", sig, pub));
	}

	@Test
	public void verifyOfAlteredContentPrintsFalse() {
		assertEquals("false", run("verify", "other text", sig, pub));
	}

	@Test
	public void malformedInputFails() {
		// A non-hex signature and a too-short public key must both print false, since run lets any
		// exception fail the test.
		assertEquals("false", run("verify", "some text", "ZZ", pub));
		assertEquals("false", run("verify", "some text", sig, "ABC"));
		// An all-zero private key and an unknown command are both expected to print null.
		assertEquals("null", run("sign", "some text", "00"));
		assertEquals("null", run("unknown"));
	}
}
