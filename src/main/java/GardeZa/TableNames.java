package GardeZa;

/**
 * Tests on the names of table references.
 */
class TableNames
{
    /**
     * True when each given part (catalog, schema, name) equals the reference's part, case
     * ignored; a null part is not tested. A missing name on the reference counts as "".
     */
    public static boolean matches(TableRef table, String catalog, String schema, String name)
    {
        if (catalog != null && !StringUtil.equalsIgnoreCase(catalog, table.getCatalog()))
            return false;
        if (schema != null && !StringUtil.equalsIgnoreCase(schema, table.getSchema()))
            return false;
        if (name != null && !StringUtil.equalsIgnoreCase(name, table.getName() == null ? "" : table.getName()))
            return false;
        return true;
    }

    /**
     * True when the name carries a table suffix (#Cache, #Deleted, #Temp or the configured
     * delimiter), that is when stripTableSuffix changes it.
     */
    public static boolean hasTableSuffix(String name)
    {
        return !NameNormalizer.stripTableSuffix(name).equals(name);
    }

    /**
     * True when the reference names a local temporary table (its name starts with one '#'; '##' names a global one), which
     * lives only in the client's session and has no rows on the server's sources.
     */
    public static boolean isLocalSource(TableRef table)
    {
        return table != null && table.getName() != null && table.getName().startsWith("#")
            && !table.getName().startsWith("##");
    }
}
