/*
 * Converts one CSV field between its stored form and its text. unescape decodes backslash escapes
 * in rawValue, and escape wraps rawValue in quotes when it holds a comma. Both methods read
 * rawValue and leave value unused.
 */
package GardeZa;

class CsvField
{
    public String value;
    public String rawValue;
        
    public String unescape()
    {
        // unescape a field from the CSV file if required
        if ( TextUtil.isEmpty(rawValue) )
            return null;
        
        StringBuffer sb = new StringBuffer(rawValue.length());
        int index = 0;
        // A backslash sets this flag and the next character clears it, so a backslash affects only
        // the character right after it; a trailing lone backslash adds nothing.
        boolean escaped = false;
        char c;
        
        while ( index < rawValue.length() )
        {
            c = rawValue.charAt(index);
            
            switch ( c )
            {
                case '\\' :
                    if ( escaped )
                    {
                        sb.append(c);
                        escaped = false;
                    }
                    else
                    {
                        escaped = true;
                    }
                    
                    break;

                case 'n' :                    
                    if ( escaped )
                    {
                        sb.append('\n');
                        escaped = false; 
                    }
                    else
                    {
                        sb.append(c);
                    }
                    
                    break;

                // A quote is kept only when escaped, so bare quotes, such as the ones escape wraps
                // around a field, are dropped; a"b\"c becomes ab"c.
                case '"' :
                    if ( escaped )
                    {
                        sb.append(c);
                        escaped = false;
                    }
                        
                    break;
                    
                // A backslash before any other character is dropped and that character kept, so \t
                // yields t.
                default :
                    if ( escaped )
                        escaped = false;
                    sb.append(c);
                    break;
            }
            
            index++;
        }
        
        return sb.toString();
    }
        
    public String escape()
    {
        String output = TextUtil.asString((Object)rawValue);
        
        // Only a comma triggers quoting: say "hi", ok becomes "say \"hi\", ok", while quotes in a
        // field without a comma are left as they are.
        if ( output.indexOf(',') > -1 )
        {
            // contains a comma
            output = output.replaceAll("\"", "\\\\\"");
            output = "\"" + output + "\"";
        }        
    
        return output;
    }
}
