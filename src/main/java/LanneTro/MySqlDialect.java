package LanneTro;

class MySqlDialect extends SqliteDialect {
    /**
     * The default driver to use if blank.
     *
     * @return The name of the default driver name
     */
    @Override
    public String defaultDriverName() {
        return "";
    }

    /**
     * Generates a variable character type with the specifed size.
     *
     * @param auto Whether the type is auto-generated
     * @param lim  The sized limit.
     * @return A string representing the fixed-sized data type.
     */
    @Override
    public String getVarcharTypeName(boolean auto, int lim) {
        // The auto flag is ignored; only the size limit shapes the type.
        return "varchar(" + lim + ")";
    }

    /**
     * Returns the format to use for quoting columns
     *
     * @return The format phrase to use for quoting.
     */
    @Override
    public String quoteFormat() {
        // Identifiers are wrapped in double quotes, for example column becomes "column".
        return "\"%s\"";
    }

    /**
     * Retrieves the SQL statement that handles renaming of the table.
     *
     * @param oldTable The old table name
     * @param newTable The new table name
     * @return The statement required to rename the table
     */
    @Override
    public String renameTable(String oldTable, String newTable)
        throws Exception {
        return buildRenameSql(oldTable, newTable, getOptions());
    }

    /**
     * The names are inserted as given, with no quoting, and the connection argument is not read.
     */
    static String buildRenameSql(String oldTable, String newTable, DbConnection connection)
        throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("RENAME TABLE ");
        sql.append(oldTable);
        sql.append(" TO ");
        sql.append(newTable);
        return sql.toString();
    }

    @Override
    protected Dialect2 createDialect() {
        return new MySqlDialect();
    }
}
