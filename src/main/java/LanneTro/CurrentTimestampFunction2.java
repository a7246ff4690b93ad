/*
 * Implements a no-argument timestamp function: describe returns its help markup, and evaluate
 * returns what the shared formatter gives for an empty input with no options.
 */
package LanneTro;

/**
 * CURRENT_TIMESTAMP returns the current database system timestamp as a datetime value 
 */
public class CurrentTimestampFunction2 extends FunctionBase implements FunctionDescriptor
{
	private static final DefaultBase formatter = new DefaultBase();
	
	@Override
	public String describe()
	{
		return "<rsb:info title=\'CURRENT_TIMESTAMP()\' desc=\'Returns the current time stamp of the database system as a datetime value. This value is equal to GETDATE and SYSDATETIME.\'><ns prefix=SqlDate         name=http://www.vendor.example/formatters/string /><output desc=\'Returns the current system time stamp as a datetime value.\' xs:type=\'datetime\'/></rsb:info>";
	}
	
	@Override
	public String evaluate(String[] values)throws FunctionException
	{
		// Any argument at all, even an empty string, raises the error.
		if (values.length > 0) 
			throw ErrorFactory2.create(FunctionUtil.nameOf(this),"No parameters are accepted.", new Object[0]);
				
		return formatter.format("", new String[0]);
	}
}
