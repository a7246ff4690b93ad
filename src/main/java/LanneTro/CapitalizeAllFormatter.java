package LanneTro;

/**
 * The capitalizeall formatter: uppercases the first letter of every word.
 */
public class CapitalizeAllFormatter extends AttributeFormatter implements FunctionDescriptor {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | capitalizeall()]' desc='Returns the original attribute value with the first character of all words capitalized.'>" +
               "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
               "<output desc='The attribute value with the first letter of all words capitalized.'/>" +
               "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws FunctionException {
        if (StringUtil.isNullOrEmpty(value))
            return "";

        StringBuffer output = new StringBuffer();
        boolean isFirstLetter = true;
        for (char charAt : value.toCharArray()) {
            // Only letters are uppercased; a digit after a separator consumes nothing, so the next
            // letter is still capitalized.
            if (isFirstLetter && Character.isLetter(charAt)) {
                isFirstLetter = false;
                output.append(Character.toUpperCase(charAt));
            } else {
                output.append(charAt);
            }
            // Space, period, quote and line breaks start a new word; tabs and other punctuation do
            // not.
            if (charAt == ' ' || charAt == '.' || charAt == '"' || charAt == '\r' || charAt == '\n')
                isFirstLetter = true;
        }
        return output.toString();
    }
}
