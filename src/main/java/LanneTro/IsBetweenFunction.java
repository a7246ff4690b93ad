/*
 * A formatter that reports whether the input number lies in a closed range given by the first two
 * parameters, returning either a caller-supplied pair of strings or "true"/"false".
 */
package LanneTro;

public class IsBetweenFunction extends FormatterBase implements Function4 {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | isbetween(integer_lowvalue, integer_highvalue[, ifbetween][, ifnotbetween])]' desc='Returns true (or ifbetween) if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value, false (or ifnotbetween) otherwise.'><ns prefix=Math             name=http://www.vendor.example/formatters/math /><input name='lowvalue' desc='The lower bound of the range to check.' required='true' /><input name='highvalue' desc='The higher bound of the range to check.' required='true' /><input name='ifbetween'    desc='The optional value returned if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value.' default='true'  /><input name='ifnotbetween' desc='The optional value returned if the attribute value is less than the first parameter value or greater than the second parameter value.' default='false' /><output desc='The string true/false or ifbetween/ifnotbetween as described.'/></rsb:info>";
    }

    @Override
    public String format(String inputString, String[] parameters) throws FunctionException {
        // Fewer than two parameters means no range can be formed, so the call fails instead of
        // falling back to defaults.
        if (parameters.length < 2) {
            throw new FunctionException(StringUtil.getTypeName(this), "You must set two parameters.");
        }
        // The input and both bounds are parsed with 0.0 passed as the fallback value.
        double currentValue = StringUtil.toDouble(inputString, 0.0);
        double lowValue = StringUtil.toDouble(parameters[0], 0.0);
        double highValue = StringUtil.toDouble(parameters[1], 0.0);
        String ifBetween = (parameters != null && parameters.length > 2) ? parameters[2] : "true";
        String ifNotBetween = (parameters != null && parameters.length > 3) ? parameters[3] : "false";
        // Both bounds are inclusive. For example, input "5" with parameters "1","5" yields "true"
        // (or the third parameter). When the low bound exceeds the high bound, no value can pass
        // both tests, so the fourth parameter or "false" comes back.
        return ((currentValue >= lowValue) && (currentValue <= highValue)) ? ifBetween : ifNotBetween;
    }
}
