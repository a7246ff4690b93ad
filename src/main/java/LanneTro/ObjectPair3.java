package LanneTro;

/**
 * A simple object pairing class.
 * Can contain any two values.
 */
public class ObjectPair3 extends CipherStream2
{
	public ObjectPair3(Object x, Object y)
	{
		// Algorithm 2 of CipherStream2: CAST5.
		super(x, y, 2);
	}
}
