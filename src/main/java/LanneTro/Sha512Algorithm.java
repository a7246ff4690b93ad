package LanneTro;

/**
 * SHA-512 as a Digest of the crypto provider, handing on to the JDK's SHA-512.
 */
public class Sha512Algorithm extends JdkDigest {
	public Sha512Algorithm() {
		super("SHA-512", 512);
	}
}
