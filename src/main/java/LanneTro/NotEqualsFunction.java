/*
 * Formatter that compares its input with the first parameter. It returns the second parameter
 * (default "true") when they differ, or the third (default "false") when they match. describe
 * states the same contract as an rsb:info markup string.
 */
package LanneTro;

public class NotEqualsFunction extends FormatterBase implements Function4 {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | notequals(value[, notequals][, equals])]' desc='Compares the attribute value with the first parameter value. Returns true (or notequals) if they are not equal and false (or equals) if they are.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='value' desc='The string to compare with the attribute value.' required='true' /><input name='notequals'    desc='The optional value returned if the attribute value does not equal the value represented by the first parameter.' default= 'true' /><input name='equals' desc='The optional value returned if the attribute value equals the value represented by the first parameter.' default= 'false' /><output desc='The string true/false or equals/notequals as described.'/></rsb:info>";
    }

    @Override
    public String format(String data, String[] params) throws FunctionException {
        if(params.length < 1)
            throw new FunctionException(StringUtil.nameOf(this), "You must set at least one parameter.");

        String notequal = (params != null && params.length > 1) ? params[1] : "true";
        String equal = (params != null && params.length > 2) ? params[2] : "false";

        // String.equals is case-sensitive: data "a" with ("A") gives "true", and with ("a", "yes",
        // "no") gives "no".
        return (data.equals(params[0])) ? equal : notequal;
    }
}
