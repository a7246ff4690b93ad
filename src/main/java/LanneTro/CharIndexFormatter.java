/*
 * Implements a CHARINDEX-style function by reordering its arguments and passing them to
 * SubstringIndexFormatter, which searches its text for its first parameter.
 */
package LanneTro;

public class CharIndexFormatter extends FunctionBase implements FunctionDescriptor
{
    /**
     * Static, so every CharIndexFormatter instance shares this one delegate.
     */
    private final static SubstringIndexFormatter search = new SubstringIndexFormatter();

    @Override
    public String describe()
    {
        return "<rsb:info title='CHARINDEX(expressionToFind ,expressionToSearch [,start_location ])' " +
            "desc='Returns the starting position of the specified expression in the character string.'>" +
            "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
            "<input name='expressionToFind' desc='The character expression to find.' req=true/>" +
            "<input name='expressionToSearch' desc='The character expression, typically a column, to search.' req=true/>" +
            "<input name='start_location' desc='The optional character position to start searching for " +
            "expressionToFind in expressionToSearch.'/>" +
            "<output desc='The starting position if found. Otherwise, returns -1.' xs:type='int'/>" +
            "</rsb:info>";
    }

    @Override
    public String evaluate(String[] params) throws FunctionException
    {
        // Only two or three parameters are accepted; any other count raises an error built by
        // ErrorFactory2.
        if (params.length < 2)
            throw ErrorFactory2.createError(StringUtil.getFunctionName(this), "You must set at least two parameters.", new Object[0]);

        if (params.length > 3)
            throw ErrorFactory2.createError(StringUtil.getFunctionName(this), "You can set at most three parameters.", new Object[0]);

        // The second parameter becomes the text to search, and the expression to find plus the
        // optional start location become the delegate's parameters. For example,
        // CHARINDEX("b","abc") becomes search.format("abc", {"b"}), and the delegate's result is
        // returned as it is.
        if (params.length == 2)
            return search.format(params[1], new String[] { params[0] });
        else
            return search.format(params[1], new String[] { params[0], params[2] });
    }
}
