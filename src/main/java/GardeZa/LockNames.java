package GardeZa;

/**
 * Names the lock that guards the replication of a cache table.
 */
class LockNames
{
    /**
     * The name is catalog.schema.table; the connection's CacheSchema, when set, stands in for the
     * schema, and a null catalog or schema is left out.
     */
    public static String forTable(AbstractCsvConnection conn, String catalog, String schema, String table)
    {
        String fullName = "";

        if (catalog != null) {
            fullName += catalog + ".";
        }
        String schemaName = conn.getProperty("cacheschema");

        schemaName = !StringUtil.isNullOrEmpty(schemaName) ? schemaName : schema;
        if (schemaName != null)
        {
            fullName += schemaName + ".";
        }

        return fullName + table;
    }
}
