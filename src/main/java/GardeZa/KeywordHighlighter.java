package GardeZa;

import java.util.regex.Matcher;

/**
 * Highlights occurrences of the specified keyword for easier viewing.
 *
 */
public class KeywordHighlighter extends BaseFormatter implements Formatter2 {
    /**
     * Returns a description of the object.
     *
     * @return The description of the object.
     */
    @Override
    public String describe() {
        return ("<rsb:info title='[rss:attr | " + StringUtil2.getName(this) +
            "(keyword)]' " +
            "desc='Highlights occurrences of the specified keyword for easier " +
            "viewing.'><ns prefix=HTML             name=http://www.formatters.example/formatters/html " +
            "/>" +
            "<input name='keyword' desc='The keyword to highlight.' required='true'/>" +
            "<output desc='The highlighted HTML string.' />" + "</rsb:info>");
    }

    /**
     * Highlights the occurrences of keyword in the original input.
     *
     * @param input The original input.
     * @param parameters The parameters (keyword as the only one).
     *
     * @return The highlighted input.
     *
     * @throws ApiException2 If there is an error.
     */
    @Override
    public String format(String input, String[] parameters)
        throws ApiException2 {
        String keyWord;

        // Only the first parameter is used; any further ones are ignored.
        if (parameters.length < 1) {
            throw new ApiException2(StringUtil2.getName(this),
                "You must set one parameter.");
        } else {
            keyWord = parameters[0];
        }

        // Without a keyword there is nothing to do
        if (StringUtil2.isEmpty(keyWord)) {
            return input;
        }

        String highTag = "<span style='background-color:#FFFF00'>" + keyWord +
            "</span>";
        // The keyword is quoted, so regex characters in it match literally.
        String highTagRegex = StringUtil2.quoteRegex(keyWord);
        // Matching ignores case and needs word boundaries, so "cat" is not matched inside
        // "concat".
        String pattern = "\\b(?i)" + highTagRegex + "\\b";
        // quoteReplacement stops any $ or \ in the keyword from being read as a group reference.
        return input.replaceAll(pattern, Matcher.quoteReplacement(highTag));
    }
}
