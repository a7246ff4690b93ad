package LanneTro;

/**
 * SHA-384 in the Digest3 family: the SHA-512 engine with the SHA-384 initial state and a 384-bit
 * output, as the JDK computes it.
 */
public class Sha384Digest9 extends SHA512Digest
{
	public Sha384Digest9()
	{
		super("SHA-384", 384);
	}
}
