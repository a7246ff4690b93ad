package LanneTro;

/**
 * MD2 as a Digest of the crypto provider, handing on to the JDK's MD2.
 */
public class Md2Algorithm extends JdkDigest {
	public Md2Algorithm() {
		super("MD2", 128);
	}
}
