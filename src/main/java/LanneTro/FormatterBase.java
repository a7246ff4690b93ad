package LanneTro;

/**
 * Base for text formatters; the array form accepts exactly one non-null value.
 */
public abstract class FormatterBase
{
    public abstract String format(String value, String[] parameters) throws FunctionException;

    public String evaluate4(String[] values, String[] parameters) throws FunctionException {
        try {
            if (values.length > 1) {
                throw new FunctionException(StringUtil.getClassName(this), "This formatter accepts only single valued attributes.");
            }
            if (values.length < 1 || values[0] == null) {
                throw new FunctionException(StringUtil.getClassName(this), "The attribute does not exist. This formatter cannot be called with nonexistent attributes.");
            }
            return this.format(values[0], parameters);
        } catch (Exception e) {
            // Every failure, including the two checks above, is rewrapped under this class's name.
            throw new FunctionException(StringUtil.getClassName(this), StringUtil.getMessage(e));
        }
    }
}
