/*
 * Registers GETUTCDATE and, after argument checking, returns exactly what SysUtcDateTimeFunction
 * evaluates for the same arguments.
 */
package GardeZa;

public class GetUtcDateFunction extends FunctionBase
{
	public GetUtcDateFunction()
	{
		super( "GETUTCDATE" , 93 , 0 , 0 ) ;
	}

	@Override
	public Object evaluate(Object [ ] objArray) throws Exception
	{
		checkArgs( objArray ) ;

		return new SysUtcDateTimeFunction().evaluate( objArray ) ;
	}
}
