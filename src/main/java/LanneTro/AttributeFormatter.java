/*
 * Adapts a subclass's single-value format to calls that pass an attribute array, and rejects
 * arrays that are empty, hold several values or hold one null value.
 */
package LanneTro;

public abstract class AttributeFormatter {
    public abstract String format(String value, String[] args) throws FunctionException;

    public String evaluate4(String[] attributes, String[] args) throws FunctionException {
        try {
            if (attributes.length > 1)
                throw new FunctionException(StringUtil.getName(this), "This formatter accepts only single valued attributes.");
            else if (attributes.length < 1 || attributes[0] == null)
                throw new FunctionException(StringUtil.getName(this), "The attribute does not exist. This formatter cannot be called with nonexistent attributes.");
            else
                return format(attributes[0], args);
        } catch (Exception e) {
            // This also catches the two FunctionExceptions thrown above, so every failure is
            // rethrown as a new one that keeps only the message of the caught exception.
            throw new FunctionException(StringUtil.getName(this), StringUtil.getMessage(e));
        }
    }
}
