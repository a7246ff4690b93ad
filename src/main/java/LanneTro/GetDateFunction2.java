/*
 * Adds only a describe() block to CurrentTimestampFunction2, and evaluation is inherited
 * unchanged.
 */
package LanneTro;

/**
 * Describes GETDATE() with a fixed info block; it evaluates as CURRENT_TIMESTAMP.
 */
public class GetDateFunction2 extends CurrentTimestampFunction2 implements FunctionDescriptor {

	@Override
	public String describe() {
		// The same constant markup is returned on every call, independent of instance state.
		return "<rsb:info title='GETDATE()' desc='Returns the current time stamp of the database system as a datetime value. This value is equal to CURRENT_TIMESTAMP and SYSDATETIME.'>" 
		+ "<ns prefix=SqlDate " 
        + "        name=http://www.formatters.example/formatters/string />"
		+ "<output desc='Returns current time stamp of the database system.' xs:type='datetime'/>"
		+ "</rsb:info>";
	}
}
