/*
 * Implements FORMAT, formatting a value as a date when it is a CalendarDate or a string that
 * parses as one, and otherwise as a number with a DecimalFormat pattern.
 */
package GardeZa;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormatFunction extends FunctionBase {
    public FormatFunction()
    {
        super("FORMAT", 12, 2,3);
    }

    @Override
    public Object evaluate(Object[] params) throws Exception
    {
        checkParams(params);

        Object var = params[0];
        String nativeFormat = null;

        if(var == null) return null;

        String f;

        // With three arguments the second is the pattern for reading a string date and the third
        // is the output format; with two, the second is the output format.
        if(params.length > 2)
        {
            nativeFormat = ValueConverter.asString(params[1], (String)null);
            f = ValueConverter.asString(params[2], (String)null);
        }else f = ValueConverter.asString(params[1], (String)null);

        if(var instanceof String)
        {
            try
            {
                CalendarDate fdt;
                if (nativeFormat != null) fdt = CalendarDate.parsePattern((String) var, nativeFormat);
                else fdt = CalendarDate.parse((String)var);

                return fdt.format(f);
            }
            catch(Exception e)
            {
                // not a date; formatted as a number below
            }
        }
        else if(var instanceof CalendarDate)
        {
            return ((CalendarDate)var).format(f);
        }

        String numstr = var.toString();
        try
        {
            // NumberFormat parses in the default locale and may stop at the first character it
            // cannot read.
            Number num = (var instanceof Number) ? (Number)var : NumberFormat.getNumberInstance().parse(numstr);

            return new DecimalFormat(f).format(num);
        }
        catch(Exception nfe)
        {
            // A value that is neither a date nor a number, or a null or invalid pattern, is
            // returned unchanged.
            return var;
        }
    }
}
