package GardeZa;

/**
 * A SQL function run on its operands (DATENAME, DATEPART, FDWEEK, LOG): a FunctionBase under the
 * name these functions extend.
 */
public abstract class Function3 extends FunctionBase
{
	public Function3(String name, int returnType, int minArgs, int maxArgs)
	{
		super(name, returnType, minArgs, maxArgs);
	}
}
