package LanneTro;

/**
 * SHA-512/256 as a Digest of the crypto provider, handing on to the JDK's SHA-512/256.
 */
public class Sha512_256Algorithm extends JdkDigest {
	public Sha512_256Algorithm() {
		super("SHA-512/256", 256);
	}
}
