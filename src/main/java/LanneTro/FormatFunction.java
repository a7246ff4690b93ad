package LanneTro;

import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormatFunction extends AbstractFunction {
    
    public FormatFunction() {
        super("FORMAT", Types.VARCHAR, 2, 3);
    }

    @Override
    public Object evaluate(Object[] argValues) throws Exception {
        checkArgCount(argValues);

        Object value = argValues[0];
        if(value == null)
            return null;

        String oldFormat = null, newFormat = null;
        // With three arguments the middle one is the input format and the last the output format;
        // with two, the second is the output format.
        if(argValues.length > 2) {
            oldFormat = sharedRegistry.asString(argValues[1], (String)null);
            newFormat = sharedRegistry.asString(argValues[2], (String)null);
        } else {
            newFormat = sharedRegistry.asString(argValues[1], (String)null);
        }
        
        // If we're given a string, first try to parse it as a datetime,
        // then fall back to parsing it as a number.
        if(value instanceof String) {
            String strValue = (String)value;
            // Try parsing as a date first.
            try {
                Context3 dt;
                if(oldFormat != null)
                    dt = Context3.parse(strValue, oldFormat);
                else
                    dt = Context3.parse(strValue);
                // Any failure to parse or format as a date is swallowed here so the value can
                // still be tried as a number below.
                return dt.format(newFormat);
            } catch(Exception se) {}
        } else if(value instanceof Context3) {
            Context3 dt = (Context3)value;
            return dt.format(newFormat);
        }

        // Try the value as a number.
        String numStr = value.toString();
        try {
            // A string is parsed with the default-locale number format; a number is used as it is.
            Number num = (value instanceof Number) ? (Number)value : NumberFormat.getNumberInstance().parse(numStr);
            DecimalFormat df = new DecimalFormat(newFormat);
            return df.format(num);
        } catch(Exception ne) {}

        // If all else fails, return the original value.
        return value;
    }

}
