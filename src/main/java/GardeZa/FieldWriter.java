package GardeZa;

/**
 * Tests on the mode a query runs in (the flags of QueryMode) under the names the paging results
 * use. A result stops asking for further pages in the modes tested here; as in the other engine's
 * copy, each name hands on to the schema-only test.
 */
public final class FieldWriter
{
    private FieldWriter()
    {
    }

    public static boolean isAggregate(int mode) { return QueryMode.isSchemaOnly(mode); }

    public static boolean isPushdown(int mode) { return QueryMode.isSchemaOnly(mode); }
}
