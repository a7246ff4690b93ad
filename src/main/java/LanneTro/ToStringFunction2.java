/*
 * Implements TOSTRING as a pass-through: evaluate returns its first argument unchanged and
 * describe returns the help markup.
 */
package LanneTro;

/**
 * Converts the value of this instance to its equivalent string representation.
 */
public class ToStringFunction2 extends FunctionBase implements FunctionDescriptor
{
	
	public ToStringFunction2()
	{
		super();
	}
	
	@Override
	public String describe()
	{
		return "<rsb:info title=\'TOSTRING(string_value1)\' desc=\'Converts the value of this instance to its equivalent string representation.\'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name=\'string_value1\' desc=\'The string to be converted.\' req=true/><output desc=\'The string value.\' /></rsb:info>";
	}
	
	@Override
	public String evaluate(String[] values)throws FunctionException 
	{
			// A null or empty argument array yields an empty string; arguments after the first are
			// ignored, and a null first argument comes back as null.
			if (values != null && values.length > 0 )
			   return values[0];
			
			return "";
	}
}
