/*
 * Static helpers for multi-part SQL identifiers. They parse a dotted name into a SqlIdentifier,
 * match one against optional filters, flatten it back into parts, and recognize local temporary
 * names and a few catalog views.
 */
package LanneTro;

public class SqlNames
{
    //==========================================================================
    //  Methods
    //==========================================================================

    /**
     * True when the reference names a local temporary table (its name starts with one '#'; '##'
     * names a global one), which lives only in the client's session and has no rows on the
     * server's sources.
     */
    public static boolean isLocalSource(SqlIdentifier table)
    {
        return table != null && table.getColumn() != null && table.getColumn().startsWith("#")
            && !table.getColumn().startsWith("##");
    }

    /**
     * A '..' in the name, as in db..tbl, is rewritten to db.dbo.tbl before splitting. The split
     * result must hold at least three entries.
     */
    public static SqlIdentifier parse(String qualifiedName) throws Exception
    {
        //Preprocess the name
        String name = StringUtil.replaceAll(qualifiedName, "\\.\\.", ".dbo.");

        //Split the name
        String[] nameParts = MetadataBinder.split(new KeyedHasher(name));
        SqlIdentifier si = new SqlIdentifier(nameParts[0], nameParts[1], nameParts[2], nameParts[2]);

        return si;
    }

    /**
     * Each non-null filter must equal the matching part, ignoring case. A null filter matches
     * anything, so matches(id, null, null, null) is always true. A null part fails against any
     * non-null filter.
     */
    public static boolean matches(SqlIdentifier identifier, String schema, String table, String column)
    {
        if (schema != null && !schema.equalsIgnoreCase(identifier.getSchema()))
            return false;

        if (table != null && !table.equalsIgnoreCase(identifier.getTable()))
            return false;

        if (column != null && !column.equalsIgnoreCase(identifier.getColumn()))
            return false;

        return true;
    }

    /**
     * Returns the non-null parts that run back from the column: schema, table and column gives
     * three entries. A null schema gives table and column. A null table gives only the column, and
     * a null column gives an empty array.
     */
    public static String[] toParts(SqlIdentifier identifier)
    {
        if (identifier.getSchema() != null && identifier.getTable() != null && identifier.getColumn() != null)
        {
            return new String[]{identifier.getSchema(), identifier.getTable(), identifier.getColumn()};
        }

        if (identifier.getTable() != null && identifier.getColumn() != null)
        {
            return new String[]{identifier.getTable(), identifier.getColumn()};
        }

        if (identifier.getColumn() != null)
        {
            return new String[]{identifier.getColumn()};
        }

        return new String[0];
        }

    private static String stripQuotes(String value)
    {
        value = value.trim();

        // Opening and closing delimiters sit in pairs. Only the first pair matching both ends is
        // stripped, and only once, so "[[x]]" becomes "[x]".
        char chars[] = {'[', ']', '"', '"', '\'', '\'', '`', '`'};
        for (int i = 0; i < chars.length; i += 2)
        {
            if (value.startsWith(chars[i] + "") && value.endsWith(chars[i + 1] + ""))
            {
                value = value.substring(1, value.length() - 1);
                break;
            }
        }

        return value;
    }

    public static boolean isSystemObject(SqlIdentifier si)
    {
        // The table part is compared with the catalog name and the column part with the view name,
        // ignoring case. The schema part is not consulted.
        if (StringUtil.equalsIgnoreCase("INFORMATION_SCHEMA", si.getTable()))
        {
            if (StringUtil.equalsIgnoreCase("ROUTINES", si.getColumn()))
                return true;
            if (StringUtil.equalsIgnoreCase("PARAMETERS", si.getColumn()))
                return true;
        }
        else if (StringUtil.equalsIgnoreCase("sys", si.getTable())) //sys.synonyms and sys.databases.
        {
            if (StringUtil.equalsIgnoreCase("synonyms", si.getColumn()))
                return true;
            if (StringUtil.equalsIgnoreCase("databases", si.getColumn()))
                return true;
        }

        return false;
    }
}
