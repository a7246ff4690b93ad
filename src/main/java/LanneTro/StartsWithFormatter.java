/*
 * Tests whether the attribute text begins with a given substring and returns true or false, or the
 * replacement values the caller supplies.
 */
package LanneTro;

public class StartsWithFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | startswith(substring[, iftrue][, iffalse])]' " +
                "desc='Returns true (or iftrue) if the attribute value starts with the specified parameter, false (or iffalse) otherwise.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='substring' desc='The string expected at the begining.' required='true' />" +
                "<input name='iftrue' desc='The optional value returned if the attribute value starts with the parameter value.' default= 'true' />" +
                "<input name='iffalse' desc='The optional value returned if the attribute value does not start with the parameter value.' default= 'false' />" +
                "<output desc='The string true/false or iftrue/iffalse as described.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String text, String[] params) throws FunctionException
    {
        if (params.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set one parameter.");

        // These defaults apply when the optional second and third parameters are absent.
        String iftrue = "true", iffalse = "false";

        if (params != null && params.length > 1)
            iftrue = params[1];

        if (params != null && params.length > 2)
            iffalse = params[2];

        // The test is case-sensitive through String.startsWith, and an empty substring always
        // matches. Text "report" with {"rep","yes","no"} gives "yes", and with {"Rep"} gives
        // "false".
        return text.startsWith(params[0]) ? iftrue : iffalse;
    }
}
