/*
 * Casts the string form of the first argument to the SQL type code and scale that CastFunction2
 * reads from the arguments, through a TypeConverter set up once with GMT time reporting off; empty
 * or null input gives null.
 */
package LanneTro;

public class CastFunction extends AbstractFunction {
    private static TypeConverter formatter;

    public CastFunction() {
        super("_CAST", -1, 3, 255);
    }

    public static int toInt(String s) throws Exception {
        // Puts s in the second slot with an empty value slot, matching the argument layout that
        // evaluate passes to the same type lookup.
        Object[] args = new Object[] {
                null, s
        };
        return CastFunction2.getSqlTypeCode(args);
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        if (args != null && args.length != 0 && args[0] != null) {
            int type = CastFunction2.getSqlTypeCode(args);
            int scale = CastFunction2.getScale(args);
            String s = String.valueOf(args[0]);
            return formatter.convert(s, type, scale);
        } else {
            return null;
        }
    }

    static {
        formatter = TypeConverter.defaultInstance.clone();
        formatter.setReportsGmtTime(false);
    }
}
