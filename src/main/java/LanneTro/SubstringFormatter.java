/*
 * Attribute formatter that takes a substring counted from the right end of the value. describe()
 * returns the usage markup, and format() cuts the value using one or two parameters.
 */
package LanneTro;

public class SubstringFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | substring(integer_index[, integer_length])]' desc='Returns a substring of the attribute value; starts at the index specified by the parameter and counts to the right.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><input name='index' desc='The zero-based index at which the substring starts from the right.' required='true' /><input name='length' desc='The optional length of characters from the start index. The substring to the end is returned if length is not specified.'/><output desc='The substring.'/></rsb:info>";
    }

    @Override
    public String format(String v, String[] params) throws FunctionException
    {
        if (params.length < 1)
            throw new FunctionException(StringUtil.formatterName(this), "You must set one parameter.");

        // An unparsable index becomes 0, and a missing or unparsable length becomes -1, which
        // means running to the left end.
        int index = StringUtil.toInt(params[0], 0);
        int length = (params.length > 1 ? StringUtil.toInt(params[1], -1) : -1);

        // An index outside the value leaves it unchanged.
        if (index < 0 || v.length() <= index)
            return v;

        // With value "abcdef" and index 2, this gives substring(0,4), "abcd".
        if (length < 0)
            v = v.substring(0, v.length() - index);
        else{
            // Index 1 with length 2 gives min(6,3)=3, then substring(3,5), "de"; a length of 10 is
            // capped, giving "abcde".
            length = Math.min(v.length(), index + length);
            v = v.substring(v.length() - length, v.length()-index);
        }

        return v;
    }

}
