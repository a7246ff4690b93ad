/*
 * Supplies a date formatter. describe returns markup that documents the function, its namespace
 * and its optional outputformat input, and format produces the current system date and time.
 */
package GardeZa;

public class DateFunction
    extends SingleValueFormatter implements Formatter2
{

    @Override
    public String describe()
    {
        String ret;
        ret = "<rsb:info";
        // The title uses the function name derived by StringUtil2, lowercased, so it follows that
        // derived name.
        ret+= " title='[rss:attr | "+StringUtil2.getFunctionName(this).toLowerCase()+"([outputformat])]'";
        ret+= " desc='Returns the current system date and time in the format specified by the parameter if one was provided.'>";
        ret+= "<ns prefix='Date'           name=http://www.provider.example/formatters/date />";
        ret+= "<input name='outputformat' desc='The optional format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern),";
        ret+= " g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T long time pattern),";
        ret+= " file (Windows file time), MM/dd/yy, etc.' default=' ' />";
        ret+= "<output desc='The current system date formatted as specified.'/>";
        ret+= "</rsb:info>";
        return ret;
    }    
         
    @Override
    public String format (String input, String[] args)  throws ApiException2 
    {  
        CalendarDate dtNow = CalendarDate.now();
        // The input string is ignored and only the first argument serves as the format; a null or
        // empty args array passes null to CalendarDate.format.
        return dtNow.format((args!=null && args.length>0) ? args[0] : null); 
    }
        
}
