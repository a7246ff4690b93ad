package LanneTro;

public class CurveRegistry extends FormatterBase implements Function4 {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | or(value)]' desc='Returns the OR of two values.  The values provided on each side must be 1/0, yes/no or true/false.'><ns prefix=Math             name=http://www.vendor.example/formatters/math /><input name='value' desc='The boolean value to compare by.' required='true' /><output desc='The binary OR of the two inputs.'/></rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException {
        // Only params[0] is read; any further parameters are ignored.
        if (params.length < 1) {
            throw new FunctionException(StringUtil.nameOf(this),
                    "You must provide at least one parameter.");
        } else {
            // A true value returns at once without reading the parameter; a parse failure on value
            // is ignored, so the parameter decides.
            try {
                if (StringUtil.toBoolean(value, false)) {
                    return "true";
                }
            } catch (Exception ignored) {
                ;
            }

            try {
                return !StringUtil.toBoolean(params[0], false) ? "false"
                        : "true";
            } catch (Exception e) {
                // Any failure reading the parameter gives false.
                return "false";
            }
        }
    }
}
