/*
 * Base for formatters that take exactly one value: formatAll checks that the array holds a single
 * element and passes it to format.
 */
package GardeZa;

public abstract class SingleValueFormatter {

    public abstract String format(String value, String[] params) throws ApiException2;

    public String formatAll(String[] values, String[] params) throws ApiException2 {
        // Every failure, including the two size checks and any error from format, is rethrown as a
        // new ApiException2 naming this formatter and carrying the original message.
        try {

            if (values.length > 1) {
                throw new ApiException2(StringUtil.nameOf(this), "This formatter accepts only single valued attributes.");
            }

            if (values.length < 1) {
                throw new ApiException2(StringUtil.nameOf(this), "Attribute value is required.");
            }

            return format(values[0], params);
        } catch (Exception e) {
            throw new ApiException2(StringUtil.nameOf(this), StringUtil.messageOf(e));
        }
    }
}
