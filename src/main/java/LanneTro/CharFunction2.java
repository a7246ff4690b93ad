/*
 * Implements a CHAR function that turns one numeric argument into a one-character string.
 */
package LanneTro;

public class CharFunction2 extends AbstractFunction
{
	public CharFunction2()
	{
		super("CHAR", 12, 1, 1);
	}

	@Override
	public Object evaluate(Object[] data) throws Exception
	{
		checkArgCount(data);
		if (data[0] == null) return null ;
		int ii = sharedRegistry.toInt(data[0], -1);
		// Codes outside 0 to 255 give null; for example, 65 gives "A" and 300 gives null.
		if (ii < 0 || ii > 255) return null;
		return "" + ((char) ii);
	}
}
