/*
 * Formatter that returns the attribute converted to lowercase and ignores any arguments.
 */
package GardeZa;

public class ToLowerFunction extends BaseFormatter implements Formatter2
{
    public ToLowerFunction() 
    {
    }

    @Override
    public String describe()
    {
        String desc;
        desc  = "<rsb:info title='[rss:attr | tolower()]' desc='Returns the string represented by the attribute value with all characters converted to lowercase.'>";
        desc += "<ns prefix=String         name=http://www.formatlib.example/formatters/string />";
        desc += "<output desc='A lowercase version of the attribute value.'/>";
        desc += "</rsb:info>";

        return desc;
    }

    @Override
    public String format(String attribute, String[] args) throws ApiException2 
    {
        // String.toLowerCase() applies the default locale's rules, and a null attribute throws
        // NullPointerException.
        return attribute.toLowerCase();
    }
}
