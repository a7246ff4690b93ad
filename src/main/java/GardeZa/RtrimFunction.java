/*
 * Implements RTRIM over one argument with a VARCHAR result: the argument is validated, converted
 * to a string and passed to StringUtil.rtrim.
 */
package GardeZa;

import java.sql.Types;

public class RtrimFunction extends FunctionBase
{
	public RtrimFunction()
	{
		super( "RTRIM", Types.VARCHAR, 1, 1 );
	}

	@Override
  public Object evaluate( Object[] parameters ) throws Exception
	{
		validateArgs( parameters );

		String value = Convert.convert( parameters[0], (String)null );
		return StringUtil.rtrim( value );
	}
}
