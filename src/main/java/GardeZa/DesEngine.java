package GardeZa;

/**
 * Cipher stream fixed at algorithm 3, DES.
 */
public class DesEngine extends CipherStream4
{
	public DesEngine(Object listener, Object owner)
	{
		super(listener, owner, 3);
	}
}
