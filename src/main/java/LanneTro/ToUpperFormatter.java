/*
 * Formatter for "toupper()": describe returns the rsb:info block for it, and format returns the
 * attribute value in uppercase, ignoring any parameters.
 */
package LanneTro;

public class ToUpperFormatter extends AttributeFormatter implements FunctionDescriptor
{
  @Override
    public String describe() {
        return  "<rsb:info title='[rss:attr | toupper()]' desc='Returns the string represented by the attribute" +
                " value with all characters converted to uppercase.'>" +
                "<ns prefix=String         name=http://www.corvane.example/formatters/string />" +
                "<output desc='An uppercase version of the attribute value.'/>" +
                "</rsb:info>";
    }

  @Override
    public String format(String str, String[] parameters) throws FunctionException {
        // toUpperCase() uses the default locale, and a null str throws a NullPointerException.
        return (str.toUpperCase());
    }
}
