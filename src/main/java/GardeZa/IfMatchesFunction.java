/*
 * Formatter that compares an attribute value with a pattern through WildcardMatch and returns one
 * of two strings. describe gives the help text, and format does the work. The first argument is
 * the pattern; the optional second and third replace the default results 'true' and 'false'.
 */
package GardeZa;

public class IfMatchesFunction extends BaseFormatter implements Function2
{
    @Override
    public String describe()
	{
        return "<rsb:info title='[rss:attr | ifmatches(value[, ifmatch][, ifnotmatch])]' "
             + "desc='Returns true (or ifmatch) if the attribute value matches the first parameter, otherwise false (or ifnotmatch).'>"
             + "<ns prefix=String         name=http://www.formatters.example/formatters/string /><input name='value'      desc='The value that will be compared with the attribute value.' required='true' /><input name='ifmatch'    desc='The optional value returned if the attribute value matches the parameter value.' default='true'  /><input name='ifnotmatch' desc='The optional value returned if the attribute value does not match the parameter value.' default='false' /><output desc='The result of the match.'/>"
             + "</rsb:info>";
	}

    @Override
    public String format(String value, String[] args) throws ApiException2 
    {
        String ifMatch    = "true";
        String ifNotMatch = "false";
        
        // Without an argument there is no pattern, so an exception is raised; arguments after the
        // third are ignored.
        if (args.length < 1) throw new ApiException2(StringUtil.nameOf(this), "You must set at least one parameter.");
        
        if (args.length > 1) ifMatch    = args[1];
        if (args.length > 2) ifNotMatch = args[2];
        
        // With args {p}, a match returns 'true'; with args {p, 'yes'}, a match returns 'yes' and a
        // miss still returns 'false'.
        return (WildcardMatch.matchPattern(value, args[0]) ? ifMatch : ifNotMatch);
    }
}
