/*
 * Static converters from text to int, long, boolean and a date string. Null input gives 0, false
 * or the empty string. Unparseable text raises a FunctionException tagged rsb:StrFormat, except in
 * normalizeDate, which returns the input as given when formatting or parsing fails.
 */
package LanneTro;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ValueParser
{
    //==========================================================================
    //  Methods
    //==========================================================================

    /**
     * Parses the specified value as an integer.
     */
    public static int parseInt(String value) throws FunctionException
    {
        int i = 0;

        if (value == null)
            return i;

        try
        {
            // Surrounding whitespace is trimmed, so " 42 " gives 42. An out-of-range value such as
            // "3000000000" fails here and is reported as a parse error.
            i = Integer.parseInt(value.trim());
        }
        catch (Exception ex)
        {
            throw new FunctionException("rsb:StrFormat", "Error parsing integer value [" + value + "]");
        }
        return i;
    }

    /**
     * Parses the specified value as a long.
     */
    public static long parseLong(String value) throws FunctionException
    {
        long i = 0;

        if (value == null)
            return i;

        try
        {
            // Same trimming rule as parseInt, but with the long range, so "3000000000" parses
            // here.
            i = Long.parseLong(value.trim());
        }
        catch (Exception ex)
        {
            throw new FunctionException("rsb:StrFormat", "Error parsing long value [" + value + "]");
        }
        return i;
    }

    /**
     * Parses the specified value as an boolean.
     */
    public static boolean parseBoolean(String value) throws FunctionException
    {
        boolean b = false;

        if (value == null)
            return b;

        value = value.trim();
        
        // After trimming, only "1" and "0" and, ignoring case, yes/no and true/false are accepted.
        // "Yes" gives true, while "2" or an empty string throws.
        if (value.equals("1") ||
            value.toLowerCase().equals("yes") ||
            value.toLowerCase().equals("true"))
        {
            b = true;
        }
        else if (
            value.equals("0") ||
            value.toLowerCase().equals("no") ||
            value.toLowerCase().equals("false"))
        {
            b = false;
        }
        else
        {
            throw new FunctionException("rsb:StrFormat", "Error parsing boolean value [" + value + "]");
        }

        return b;
    }

    /**
     * Parses the specified value as a date; if it is a valid date, converts it to the proper format.
     */
    public static String normalizeDate(String value) throws FunctionException
    {
        if (value == null)
            value = "";
        
        try
        {
            DateFormat format = new SimpleDateFormat("EEE, DD MMM hh:mm:ss z");
            // The value is formatted and then parsed back. If either step throws
            // IllegalArgumentException or ParseException, the empty catch blocks fall through to
            // return the value as given.
            return format.parse(format.format(value)).toString();
        }
        catch (IllegalArgumentException ex)
        {
        }
        catch (ParseException ex)
        {
        }

        return value;
    }
}
