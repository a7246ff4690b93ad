/*
 * Function TOSTRING, id 12, one argument. It returns sharedRegistry.asString of the first argument
 * with an empty string as its second parameter, or an empty string when no arguments arrive.
 */
package LanneTro;

/**
 Converts a value to its string form.
 */
public class ToStringFunction extends AbstractFunction {

    public ToStringFunction() {
        super("TOSTRING", 12, 1, 1);
    }

    @Override
    public Object evaluate(Object[] oargs)
            throws Exception {
        checkArgCount(oargs);
        if (oargs != null && oargs.length > 0)
            return sharedRegistry.asString(oargs[0], "");
        else
            return "";
    }
}
