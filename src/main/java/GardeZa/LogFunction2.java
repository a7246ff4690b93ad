/*
 * Evaluates a one-argument LOG as the natural logarithm; a null argument yields null instead of a
 * number.
 */
package GardeZa;

public class LogFunction2 extends Function3
{
	public LogFunction2()
	{
		super("LOG", 8, 1, 1);
	}
	@Override
	public Object evaluate(Object[] args) throws Exception
	{
    	checkArgs(args);

    	if (args[0] == null)
    	{
    		return null;
    	}
		
		return Math.log(converter.toDouble(args[0], 1.0)) / Math.log(Math.E);
	}
}
