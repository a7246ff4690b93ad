package GardeZa;

/**
 * LEN(value)
 * Returns the length of the value as a string, or 0 when it is null or empty.
 */
public class LengthFunction extends FunctionBase {
    public LengthFunction() {
        super("LEN", 4, 1, 1);
    }

    @Override
    public Object evaluate(Object[] params) throws Exception {
        checkArgs(params);
        // A null value is converted to a null string, which then counts as 0.
        String p = ValueConverter.asString(params[0], (String)null);
        return (StringUtil2.isNullOrEmpty(p)? 0: p.length());
    }
}
