/*
 * Implements STR(number, length, decimals), which writes a number as text within a total width.
 * The sign takes one place and the integer part comes next. A point and fraction digits follow
 * only when decimals are asked for and at least two places remain. An integer part too wide for
 * the width gives a row of asterisks instead.
 */
package GardeZa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StrFunction extends FunctionBase
{
    public StrFunction()
    {
        super("STR", 12, 1, 3);
    }

    @Override
    public Object evaluate( Object[] ajMembers ) throws Exception
    {
        checkArgs( ajMembers );

        double dbl = 0;
        
        try
        {
            dbl = Convert.toDouble( ajMembers[ 0 ], 0.0 );
        }
        catch( Exception ducEx )
        {
            throw ErrorMessages.newException( "Function", ErrorMessages.getText( "You must provide a number to convert." ), new Object[0] );
        }

        // The width defaults to 10 when only the number is given.
        int col3 = 10;

        if ( ajMembers.length > 1 )
        {
            col3 = Convert.toInt( ajMembers[ 1 ], 0 );
            
            if ( col3 < 0 )
            {
                throw ErrorMessages.newException( "Function", ErrorMessages.getText( "You must specify a positive number for the length." ), new Object[0] );
            }
        }
        
        if ( col3 == 0 )
        {
            return null;
        }

        int len2 = -1;

        if ( ajMembers.length > 2 )
        {
            len2 = Convert.toInt( ajMembers[ 2 ], 0 );

            if ( len2 < 0 )
            {
                throw ErrorMessages.newException( "Function", ErrorMessages.getText( "You must provide a positive number for the decimal parameter." ), new Object[0] );
            }

            if ( len2 > 16 )
            {
                len2 = 16;
            }
        }

        String string = "";

        if (dbl < 0)
        {
            string = "-";
            dbl = Math.abs( dbl );
            // The minus sign uses one place of the width, so STR(-123, 3) leaves 2 places and
            // returns "**".
            col3 --;
        }

        if ( len2 > 0 )
        {
            dbl = roundTo( len2, dbl );
        }

        long intpart = toLong( Math.floor( dbl ) );

        String string2 = "";

        // For example, STR(12345, 3) returns "***", one asterisk per remaining place.
        if ( toText( intpart ).length() > col3 )
        {
            while ( col3-- > 0 )
            {    
                string2 = string2 + "*";
            } 

            return string2;
        }

        string2 = toText( intpart );

        col3 = col3 - string2.length();

        // With no decimals the value was never rounded, so the floor truncates: STR(2.9) gives
        // "2".
        if ( len2 <= 0 )
        {
            return string + string2;
        }

        // A single place left cannot hold the point and a digit, so the fraction is dropped.
        if ( col3 <= 1 )
        {
            return string + string2;
        }

        col3 -= 1;
        string2 = string2 + ".";

        // The number was rounded half up before the integer part was written, so a fraction that
        // rounds up to 1.0 has already carried into it.
        double dbl2 = roundTo( len2, dbl % 1 );

        // The fraction is cut to the places left. In STR(3.14159, 4, 3), the value rounds to
        // 3.142, one place remains after "3.", and the result is "3.1".
        int len = Math.min( col3, len2 );

        // adding 1 keeps the leading zeros of the fraction; its leading digit is cut off again
        return string + string2 + toText( BigDecimal.valueOf( dbl2 ).add( BigDecimal.ONE ).movePointRight( len ).longValue() ).substring( 1 );
    }

	private static long toLong(double variable) 
	{
		return new Double(variable).longValue();
	}

	private static String toText(long variable) 
	{
		return "" + variable;
	}

	/**
	 * new BigDecimal(double) takes the exact binary value, so HALF_UP acts on that; 2.675 is
	 * stored slightly below itself and rounds to 2.67.
	 */
	private static double roundTo(int decimalPlace, double value) 
	{
		return new BigDecimal(value).setScale(decimalPlace, RoundingMode.HALF_UP).doubleValue();
	}
}
