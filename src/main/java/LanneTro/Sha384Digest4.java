package LanneTro;

/**
 * SHA-384, handing on to the JDK's SHA-384.
 */
public class Sha384Digest4 extends MessageDigestAlgorithm {
	public Sha384Digest4() throws CryptoException3 {
		super("SHA-384");
	}
}
