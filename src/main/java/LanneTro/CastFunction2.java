/*
 * Implements the CAST function: evaluating it hands back its first argument unchanged, while
 * static helpers read the rest of the argument array. In that array, args[1] names the target
 * type, and optional args[2] and args[3] give precision and scale. getSqlTypeCode folds the many
 * type spellings onto one canonical name before asking ColumnFactory for that name's code.
 */
package LanneTro;

class CastFunction2 extends AbstractFunction
{
    public static final String NAME = "CAST";

    public CastFunction2() {
        super("CAST", -99, 2, 255);
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    /**
     * A null or empty argument array gives null; otherwise the value passes through untouched,
     * because the target type is read only by the static helpers.
     */
    @Override
    public Object evaluate(final Object[] args) throws Exception {
        if (args == null || args.length <= 0) {
            return null;
        }
        return args[0];
    }

    /**
     * args[1] must be a String, and matching uses its lowercase form, so "NVARCHAR" becomes
     * "string" and the prefix test takes "integer" to "int". The datetime branch must come before
     * the date branch, since "datetime2".startsWith("date") is also true. A name that matches no
     * branch and isn't "time" throws, quoting the lowercased name.
     */
    public static int getSqlTypeCode(final Object[] args) throws Exception {
        String datatype = (String)args[1];
        datatype = datatype.toLowerCase();
        if (datatype.equals("varchar") || datatype.equals("string") || datatype.equals("nvarchar") || datatype.equals("nchar")) {
            datatype = "string";
        }
        else if (datatype.startsWith("short")) {
            datatype = "short";
        }
        else if (datatype.startsWith("int")) {
            datatype = "int";
        }
        else if (datatype.equals("long") || datatype.equals("bigint")) {
            datatype = "long";
        }
        else if (datatype.equals("float")) {
            datatype = "float";
        }
        else if (datatype.equals("double") || datatype.equals("real")) {
            datatype = "double";
        }
        else if (datatype.equals("decimal")) {
            datatype = "decimal";
        }
        else if (datatype.equals("bool") || datatype.equals("boolean")) {
            datatype = "boolean";
        }
        else if (datatype.startsWith("datetime") || datatype.equals("timestamp")) {
            datatype = "datetime";
        }
        else if (datatype.startsWith("date")) {
            datatype = "date";
        }
        else {
            if (!datatype.equals("time")) {
                throw Messages2.createException("sql:function", "Unknown datatype: {0}.", new Object[] { datatype });
            }
            datatype = "time";
        }
        return ColumnFactory.getSqlTypeCode(datatype);
    }

    /**
     * Precision is the third argument, and -1 comes back when fewer than three are given; -1 is
     * also the fallback handed to StringUtil.toInt. Any failure, including a null array, is
     * rethrown as a plain Exception carrying only the original message.
     */
    public static int getPrecision(final Object[] args) throws Exception {
        try {
            if (args.length < 3) {
                return -1;
            }
            return StringUtil.toInt(String.valueOf(args[2]), -1);
        }
        catch (Exception ex) {
            throw new Exception(ExceptionUtil.messageOf(ex));
        }
    }

    /**
     * Works like getPrecision but reads the fourth argument, the scale.
     */
    public static int getScale(final Object[] args) throws Exception {
        try {
            if (args.length < 4) {
                return -1;
            }
            return StringUtil.toInt(String.valueOf(args[3]), -1);
        }
        catch (Exception ex) {
            throw new Exception(ExceptionUtil.messageOf(ex));
        }
    }
}
