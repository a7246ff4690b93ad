package LanneTro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Highlights occurrences of the specified keyword for easier viewing.
 */
public class HighlightFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "(keyword)]' " +
                "desc='Highlights occurrences of the specified keyword for easier viewing.'>" +
                "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
                "<input name='keyword' desc='The keyword to highlight.' required='true'/>" +
                "<output desc='The highlighted HTML string.' />" +
                "</rsb:info>";
    }

    @Override
    public String format(String input, String[] params) throws FunctionException
    {
        // Only the first parameter is used; any further ones are ignored.
        if (params.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set one parameter.");
        String keyWord = params[0];

        // Without a keyword there is nothing to do
        if (StringUtil.isEmpty(keyWord))
            return input;

        String highTag = "<span style='background-color:#FFFF00'>" + keyWord + "</span>";
        // Case is ignored and word boundaries are needed; the keyword itself matches literally.
        String pattern = "\\b(?i)" + Pattern.quote(keyWord) + "\\b";
        return input.replaceAll(pattern, Matcher.quoteReplacement(highTag));
    }
}
