package LanneTro;

/**
 * SHA-512/224 as a Digest of the crypto provider, handing on to the JDK's SHA-512/224.
 */
public class Sha512_224Algorithm extends JdkDigest {
	public Sha512_224Algorithm() {
		super("SHA-512/224", 224);
	}
}
