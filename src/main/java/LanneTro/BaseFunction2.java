package LanneTro;

/**
 * Base for formatters that take at most one value, which may be absent (null), e.g. those that
 * give the current time or a random number.
 */
public abstract class BaseFunction2 {
    /**
     * The formatting itself. Subclasses implement it under one of these three names; each of the
     * others hands on to the next, so the one a subclass overrides is the one that runs.
     */
    public String format(String value, String[] params) throws FunctionException { return evaluate(value, params); }

    public String evaluate(String value, String[] params) throws FunctionException { return evaluate4(value, params); }

    public String evaluate4(String value, String[] params) throws FunctionException { return format(value, params); }

    /**
     * Exactly one value is accepted. Any failure, including these checks, is rethrown with this
     * formatter's name.
     */
    public String evaluate4(String[] values, String[] params) throws FunctionException {
        try {
            if (values.length > 1)
                throw new FunctionException(StringUtil.getName(this), "This formatter accepts only single valued attributes.");
            if (values.length < 1)
                throw new FunctionException(StringUtil.getName(this), "Attribute value is required.");
            return format(values[0], params);
        } catch (Exception e) {
            throw new FunctionException(StringUtil.getName(this), StringUtil.getMessage(e));
        }
    }
}
