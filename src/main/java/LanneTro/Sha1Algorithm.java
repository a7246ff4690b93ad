package LanneTro;

/**
 * SHA-1 as a Digest of the crypto provider, handing on to the JDK's SHA-1.
 */
public class Sha1Algorithm extends JdkDigest {
	public Sha1Algorithm() {
		super("SHA-1", 160);
	}
}
