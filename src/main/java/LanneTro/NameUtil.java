package LanneTro;

/**
 * Table name helpers.
 */
class NameUtil
{
    /**
     * Whether a table name carries a suffix (#Cache, #Deleted, #Temp) or a delimited part after
     * the table itself.
     */
    public static boolean isQualifiedName(String name)
    {
        return !SchemaMetadata.stripTableSuffix(name).equals(name);
    }
}
