package LanneTro;

/**
 * A simple object pairing class.
 * Can contain any two values.
 */
public class ObjectPair3 extends CipherStream3
{
	public ObjectPair3(Object x, Object y)
	{
		// 2 gives the count of values held.
		super(x, y, 2);
	}
}
