package GardeZa;

/**
 * The flags of the mode a query runs in: 2 asks only for the columns of the result, 8 only for
 * its first row.
 */
public final class QueryMode
{
    public static final int SCHEMA_ONLY = 2;
    public static final int SINGLE_ROW = 8;

    private QueryMode()
    {
    }

    public static boolean isSchemaOnly(int mode)
    {
        return (mode & SCHEMA_ONLY) != 0;
    }

    /**
     * Whether a result read in this mode keeps its rows in a page cache so it can be rewound:
     * every mode but the schema-only one, which reads no rows.
     */
    public static boolean forMode(int mode)
    {
        return !isSchemaOnly(mode);
    }

    public static boolean isSingleRow(int mode)
    {
        return (mode & SINGLE_ROW) != 0;
    }
}
