package LanneTro;

public class IfMatchesFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | ifmatches(value[, ifmatch][, ifnotmatch])]' " +
                "desc='Returns true (or ifmatch) if the attribute value matches the first parameter, otherwise false (or ifnotmatch).'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='value'      desc='The value that will be compared with the attribute value.' required='true' />" +
                "<input name='ifmatch'    desc='The optional value returned if the attribute value matches the parameter value.' default='true'  />" +
                "<input name='ifnotmatch' desc='The optional value returned if the attribute value does not match the parameter value.' default='false' />" +
                "<output desc='The result of the match.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        if (params.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set at least one parameter.");

        String ifMatch = params.length > 1 ? params[1] : "true";
        String ifNotMatch = params.length > 2 ? params[2] : "false";

        // A wildcard match ('*', '?' and '<...>' sets), not string equality.
        return WildcardMatcher.matchGlob(value, params[0]) ? ifMatch : ifNotMatch;
    }
}
