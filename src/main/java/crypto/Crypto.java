/*
 * Generates EC key pairs, signs text with SHA-512 ECDSA and verifies those signatures from the
 * command line, using the SpongyCastle provider that the static initializer registers. Keys and
 * signatures are passed as uppercase hex strings. keyGen stores a new pair in the static fields,
 * and the getters hex-encode that pair's standard encodings. Signing and verifying decode the hex
 * back into keys through a KeyFactory. main picks the operation from the first argument and prints
 * the result.
 */
package crypto;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class Crypto {
	/**
	 * Shared state that only keyGen sets; both fields stay null until it runs, so the getters need
	 * keyGen to have run first.
	 */
	private static PublicKey pub;
	private static PrivateKey priv;
	private final static String keyGenAlgo = "EC";
	private final static String sigAlgo = "SHA512withECDSA";
	private final static int keyLen = 256;
	/**
	 * Every factory lookup below passes this provider name, and falls back to the default provider
	 * when it is null or empty.
	 */
	private final static String algoProvider = "SC";
	private static char[] hexArr;

	static {
		// add spongycastle library
		Security.addProvider(new BouncyCastleProvider());

		// set up hex arr for use in hex conversions
		hexArr = "0123456789ABCDEF".toCharArray();
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			printUsage();
			return;
		}

		// determine operation
		String operation = args[0];
		// An unrecognised operation leaves this null, so the program prints "null".
		Object result = null;
		if (operation.equals("sign")) {
			result = signWithPrivateKey(args[1], args[2]);
		} else if (operation.equals("verify")) {
			result = verifyWithPublicKey(args[1], args[2], args[3]);
		} else if (operation.equals("genKey")) {
			result = genKey();
		}
		System.out.println(result);
	}

	private static void printUsage() {
		System.out.println("java -jar Crypto.jar sign <content> <privKey>");
		System.out.println("java -jar Crypto.jar verify <content> <signature> <pubKey>");
		System.out.println("java -jar Crypto.jar genKey");
	}

	/**
	 * Any failure is swallowed here and becomes a null result.
	 */
	private static Object genKey() {
		try {
			keyGen();
			return "Public:" + getPublicKey() + "\nPrivate:" + getPrivateKey() + "\n";
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Any failure, including bad hex or a malformed key, returns false, so bad input looks the
	 * same as a signature that does not match.
	 */
	private static boolean verifyWithPublicKey(String content, String signature, String publicKey) {
		try {
			Signature ec;
			if (algoProvider == null || algoProvider.equals("")) {
				ec = Signature.getInstance(sigAlgo);
			} else {
				ec = Signature.getInstance(sigAlgo, algoProvider);
			}
			ec.initVerify(restorePubKey(publicKey));
			// getBytes uses the platform default charset, so signer and verifier must share it for
			// non-ASCII content to verify.
			ec.update(content.getBytes());
			return ec.verify(decodeHex(signature));
		} catch (Exception e) {
			return false;
		}
	}

	private static String signWithPrivateKey(String content, String privateKey) {
		try {
			Signature ec;
			if (algoProvider == null || algoProvider.equals("")) {
				ec = Signature.getInstance(sigAlgo);
			} else {
				ec = Signature.getInstance(sigAlgo, algoProvider);
			}
			ec.initSign(restorePrivKey(privateKey));
			ec.update(content.getBytes());
			return encodeHex(ec.sign());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static PrivateKey restorePrivKey(String privKey) throws InvalidKeySpecException, NoSuchAlgorithmException,
			NoSuchProviderException {
		KeyFactory keyFac = null;
		if (algoProvider == null || algoProvider.equals("")) {
			keyFac = KeyFactory.getInstance(keyGenAlgo);
		} else {
			keyFac = KeyFactory.getInstance(keyGenAlgo, algoProvider);
		}
		// The hex must decode to a PKCS#8 encoding, the format getPrivateKey produces.
		return keyFac.generatePrivate(new PKCS8EncodedKeySpec(decodeHex(privKey)));
	}

	private static PublicKey restorePubKey(String pubKey) throws InvalidKeySpecException, NoSuchAlgorithmException,
			NoSuchProviderException {
		KeyFactory keyFac = null;
		if (algoProvider == null || algoProvider.equals("")) {
			keyFac = KeyFactory.getInstance(keyGenAlgo);
		} else {
			keyFac = KeyFactory.getInstance(keyGenAlgo, algoProvider);
		}
		// The hex must decode to an X.509 encoding, the format getPublicKey produces.
		return keyFac.generatePublic(new X509EncodedKeySpec(decodeHex(pubKey)));
	}

	// Get hex encoded public key from memory
	public static String getPublicKey() {
		return encodeHex(pub.getEncoded());
	}

	// Get hex encoded private key from memory
	public static String getPrivateKey() {
		return encodeHex(priv.getEncoded());
	}

	/**
	 * Generates a key pair (public,private) onto memory
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	private static void keyGen() throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyPairGenerator keyGen;
		if (algoProvider == null || algoProvider.equals("")) {
			keyGen = KeyPairGenerator.getInstance(keyGenAlgo);
		} else {
			keyGen = KeyPairGenerator.getInstance(keyGenAlgo, algoProvider);
		}
		SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
		// A keyLen of 256 asks the provider for a 256-bit EC curve.
		keyGen.initialize(keyLen, rand);
		KeyPair pair = keyGen.generateKeyPair();
		priv = pair.getPrivate();
		pub = pair.getPublic();

	}

	private static String encodeHex(byte[] byteArr) {
		// Each byte becomes two characters, high nibble first.
		char[] hexChars = new char[byteArr.length << 1];
		for (int i = 0; i < byteArr.length; i++) {
			// Masking maps signed bytes to the range 0 to 255, so (byte)-89 gives 167; 167>>>4 =
			// 10 gives 'A' and 167&0x0f = 7 gives '7', producing "A7".
			int val = byteArr[i] & 0xff;
			hexChars[i << 1] = hexArr[val >>> 4];
			hexChars[(i << 1) + 1] = hexArr[val & 0x0f];
		}
		return new String(hexChars);
	}

	private static byte[] decodeHex(String s) {
		// Each pair of characters yields one byte.
		int len = s.length() >> 1;
		byte[] decodedBytes = new byte[len];
		for (int i = 0; i < s.length(); i = i + 2) {
			// For "A7": 10<<4 = 160, plus 7 gives 167, and the cast stores it as -89, the inverse
			// of encodeHex.
			int firstCharDigit = Character.digit(s.charAt(i), 16) << 4;
			int secondCharDigit = Character.digit(s.charAt(i + 1), 16);
			decodedBytes[i / 2] = (byte) ((firstCharDigit + secondCharDigit) % 256);
		}
		return decodedBytes;
	}
}
