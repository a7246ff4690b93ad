package GardeZa;

/**
 * The open modes a data source runs a query in. A plain open only asks for the columns of the
 * result (QueryMode.SCHEMA_ONLY), so no values need formatting.
 */
final class OpenModes
{
    private OpenModes()
    {
    }

    static boolean isPlain(int mode)
    {
        return QueryMode.isSchemaOnly(mode);
    }
}
