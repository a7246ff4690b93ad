/*
 * String formatter that returns the attribute value JSON-escaped on one line.
 */
package LanneTro;

public class JsonEscapeFunction extends AttributeFormatter implements
        FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | jsonescape()]' desc='Converts the attribute value to a JSON-escaped, single-line string.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><output desc='A JSON-escaped version of the attribute value.'/></rsb:info>";
    }

    @Override
    public String format(String value, String[] parameters)
            throws FunctionException
    {
        // Takes no parameters; any passed are ignored.
        return StringUtil.jsonEscape(value);
    }
}
