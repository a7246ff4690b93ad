/*
 * Function named PI that checks its arguments with checkArgCount and returns Math.PI.
 */
package LanneTro;

public class PiFunction2 extends AbstractFunction
{
	public PiFunction2()
	{
        super("PI", 8, 0, 0);
	}

	@Override
	public Object evaluate (Object[] args) throws Exception
	{
		checkArgCount(args);

		return Math.PI;
	}
}
