package LanneTro;

/**
 * Triple DES: algorithm 8 of CipherStream2, the cipher of the names that are neither AES nor DES.
 */
public class GenericBlockCipher extends CipherStream2
{
	public GenericBlockCipher(Object listener, Object lock)
	{
		super(listener, lock, 8);
	}
}
