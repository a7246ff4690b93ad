/*
 * A string formatter that returns the second parameter (or "true") when the attribute value
 * contains the first parameter, and the third (or "false") when it does not; describe() returns
 * markup documenting these inputs and defaults.
 */
package LanneTro;

/**
 * Returns ifcontains (default true) if the attribute value contains the parameter value,
 * otherwise ifnotcontains (default false).
 */
public class ContainsFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + FunctionUtil.nameOf(this) + "(value[, ifcontains][, ifnotcontains])]' desc='Returns true (or ifcontains) if the attribute value contains the parameter value, false (or ifnotcontains) otherwise.'>" +
                   "<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
                   "<input name='value' desc='The string to find from the attribute value.' required='true' />" +
                   "<input name='ifcontains'    desc='The optional value returned if the attribute value contains the parameter value.' default='true'  />" +
                   "<input name='ifnotcontains' desc='The optional value returned if the attribute value does not contain the parameter value.' default='false' />" +
                   "<output desc='The string true/false or ifcontains/ifnotcontains as described.'/>" +
               "</rsb:info>";
    }

    @Override
    public String format(String value, String[] parms) throws FunctionException
    {
        String search;
        String ifcontains = "true";
        String ifnotcontains = "false";

        // Only the search text is required; the other two keep the defaults set above.
        if (parms.length < 1)
            throw new FunctionException(FunctionUtil.nameOf(this), "You must set at least one parameter.");

        search = parms[0];
        if (parms.length > 1) ifcontains = parms[1];
        if (parms.length > 2) ifnotcontains = parms[2];

        // indexOf is case-sensitive, and an empty search string always counts as contained.
        return (value.indexOf(search) >= 0) ? ifcontains : ifnotcontains;

    }
}
