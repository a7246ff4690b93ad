/*
 * Formatter that upper-cases the first letter of each word in a value and describes itself through
 * a descriptor string.
 */
package GardeZa;

public class InitCapsFormatter extends BaseFormatter implements Formatter2 {

    @Override
    public String getDescriptor() {
        return "<rsb:info title='[rss:attr | capitalizeall()]' desc='Returns the original attribute value with the first character of all words capitalized.'>" +
               "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
               "<output desc='The attribute value with the first letter of all words capitalized.'/>" +
               "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws ApiException2 {
        // Null or empty input gives an empty string, not null.
        if (StringUtil2.isNullOrEmpty(value))
            return "";

        StringBuffer output = new StringBuffer();

        char[] characters = value.toCharArray();

        boolean isFirstLetter = true;

        for (int i = 0; i < characters.length; i++) {
            char charAt = characters[i];

            // Only a letter clears the flag, so digits or punctuation at a word start are copied
            // and the next letter is still capitalized: "1st item" becomes "1St Item".
            if (isFirstLetter && Character.isLetter(charAt)) {
                isFirstLetter = false;
                output.append(Character.toUpperCase(charAt));
            }
            else {
                output.append(charAt);
            }

            // Only space, period, double quote, CR and LF start a new word, and the separator
            // itself is copied unchanged; "a-b" stays "A-b".
            if (charAt == ' ' || charAt == '.' || charAt == '"' || charAt == '\r' || charAt == '\n')
                isFirstLetter = true;
        }

        return output.toString();
    }
}
