package LanneTro;

/**
 * The flags of the mode a query runs in: 2 asks only for the columns of the result (no rows, and
 * the parameters are not bound), 8 only for its first row. Callers test the schema-only flag under
 * several names; each hands on to isSchemaOnly.
 */
public final class DataTypeUtil
{
    public static final int SCHEMA_ONLY = 2;
    public static final int SINGLE_ROW = 8;

    private DataTypeUtil()
    {
    }

    public static boolean isSchemaOnly(int mode)
    {
        return (mode & SCHEMA_ONLY) != 0;
    }

    public static boolean isMetadataOnly(int mode) { return isSchemaOnly(mode); }

    public static boolean isExempt(int mode) { return isSchemaOnly(mode); }

    public static boolean isNativeMode(int mode) { return isSchemaOnly(mode); }

    public static boolean isStringType(int mode) { return isSchemaOnly(mode); }

    /**
     * Whether a result read in this mode keeps its rows in a page cache so it can be rewound:
     * every mode but the schema-only one, which reads no rows.
     */
    public static boolean fromCode(int mode)
    {
        return !isSchemaOnly(mode);
    }

    public static boolean isFirstRowOnly(int mode)
    {
        return (mode & SINGLE_ROW) != 0;
    }
}
