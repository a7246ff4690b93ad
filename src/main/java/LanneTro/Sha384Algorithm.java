package LanneTro;

/**
 * SHA-384 as a Digest of the crypto provider, handing on to the JDK's SHA-384.
 */
public class Sha384Algorithm extends JdkDigest {
	public Sha384Algorithm() {
		super("SHA-384", 384);
	}
}
