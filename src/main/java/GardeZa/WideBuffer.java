package GardeZa;

/**
 * Cipher stream using mode 6 with a default key size of 2048.
 */
public class WideBuffer extends CipherStream4
{
	public WideBuffer(Object signer, Object cipher)
	{
		super(signer, cipher, 6);
		setKeySize(2048);
	}
}
