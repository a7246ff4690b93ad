/*
 * SQL INDEXOF function: passes the string forms of two or three arguments to a shared
 * IndexOfFunction and turns its string result into an int, or -1 when it is not a number. A null
 * in either of the first two arguments gives null.
 */
package GardeZa;

public class IndexOfFunction2 extends FunctionBase {
    private static final IndexOfFunction stringHelper = new IndexOfFunction();

    public IndexOfFunction2() {
        super("INDEXOF", 4, 2, 3);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        this.validateArgs(args);
        if(args[0] != null && args[1] != null) {
            String position;
            if(args.length == 2) {
                position = stringHelper.evaluate(Convert.asString(args[0], (String)null), new String[]{Convert.asString(args[1], (String)null)});
            } else {
                position = stringHelper.evaluate(Convert.asString(args[0], (String)null), new String[]{Convert.asString(args[1], (String)null), Convert.asString(args[2], (String)null)});
            }

            return Convert.toInt(position, -1);
        } else {
            return null;
        }
    }
}
