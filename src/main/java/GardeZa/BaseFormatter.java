/*
 * Base for formatters that work on one string value; the array overload checks that exactly one
 * non-null value was given and passes it to the single-value format.
 */
package GardeZa;

public abstract class BaseFormatter
{
    public abstract String format(String value, String[] parameters) throws ApiException2;

    /**
     * An array of two or more values, an empty array, or a null first value is rejected.
     */
    public String format(String[] values, String[]  parameters) throws ApiException2 {
        try {
            if (values.length > 1) {
                throw new ApiException2(StringUtil.getClassName(this), "This formatter accepts only single valued attributes.");
            }
            if (values.length < 1 || values[0] == null) {
                throw new ApiException2(StringUtil.getClassName(this), "The attribute does not exist. This formatter cannot be called with nonexistent attributes.");
            }
            return this.format(values[0], parameters);
        } catch (Exception e) {
            throw new ApiException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
        }
    }
}
