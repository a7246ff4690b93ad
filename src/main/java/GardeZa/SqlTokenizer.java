package GardeZa;

/**
 * The tokenizer the statement parsers read SQL text with.
 */
public class SqlTokenizer extends SqlEngine {

    public SqlTokenizer(String sql) {
        super(sql);
    }

    /** For a subclass that reads through an engine of its own. */
    protected SqlTokenizer() {
        super("");
    }

    /**
     * A value written as an SQL literal: NULL, a number or boolean as it is, any other value in
     * single quotes with its quotes doubled.
     */
    public static String toText(TypedValue value, IdentifierQuoting dpl) {
        String s = value.asString(null);
        if (s == null || value.getKind() == DataType.NULL)
            return "NULL";
        if (value.getKind() == DataType.NUMBER || value.getKind() == DataType.BOOLEAN)
            return s;
        return "'" + s.replace("'", "''") + "'";
    }

    public static String toText(TypedValue value) { return toText(value, IdentifierQuoting.DEFAULT); }
}
