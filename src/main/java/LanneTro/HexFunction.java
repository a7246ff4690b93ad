/*
 * Implements a one-argument HEX function. It returns the upper-case hexadecimal text of a number
 * or of a string's characters, NULL for a null argument, and raises an error for any other type.
 */
package LanneTro;

/*
 * Converts a number or a string to its upper-case hexadecimal form.
 */
public class HexFunction extends AbstractFunction
{
    public HexFunction()
    {
        super("HEX", 12, 1, 1);
    }
    
    @Override
    public Object evaluate(Object[] args)
        throws Exception
    {
        checkArgCount(args);
        
        String strValue = "";
        if (args[0] == null)
        {
            strValue = "null";
        }
        else if ((args[0] instanceof Long) || (args[0] instanceof Integer) || (args[0] instanceof Double))
        {
            long longValue = sharedRegistry.toLong(args[0], 0L);
            // Long.toHexString treats the value as unsigned, so -1 becomes FFFFFFFFFFFFFFFF after
            // upper-casing.
            strValue = Long.toHexString(longValue);    
        }
        else if (args[0] instanceof String)
        {
            String strArg = sharedRegistry.toText(args[0], (String)null);
            
            for (int i=0;i<strArg.length();i++)
            {
                char ch = strArg.charAt(i);
                // Each char is converted without padding: "Hi" gives 48 then 69, so "4869", but a
                // char below 0x10 adds only one digit.
                strValue += Integer.toHexString(ch);
            }
        }
        else
            throw ErrorFactory3.createError("Function", 
            		ErrorFactory3.message("The parameter is not a valid value."));
        
        return strValue.toUpperCase();
    }
}
