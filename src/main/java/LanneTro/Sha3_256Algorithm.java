package LanneTro;

/**
 * SHA3-256 as a Digest of the crypto provider, handing on to the JDK's SHA3-256.
 */
public class Sha3_256Algorithm extends JdkDigest {
	public Sha3_256Algorithm() {
		super("SHA3-256", 256);
	}
}
