/*
 * MySqlDialect variant with an empty product name, varchar types, double-quoted identifiers, and
 * qualified names built as a RENAME TABLE statement.
 */
package GardeZa;

class MySqlCompatDialect extends MySqlDialect {

    @Override
    public String getProductName() {
        return "";
    }

    @Override
    public String getTypeWithLength(boolean nchar, int length) {
        // nchar makes no difference; length 50 gives varchar(50).
        return "varchar(" + length + ")";
    }

    @Override
    public String getQuoteFormat() {
        return "\"%s\"";
    }

    @Override
    public String buildQualifiedName(String schema, String table)
            throws Exception {
        // schema and table fill the old and new name slots: s, t yields RENAME TABLE s TO t,
        // unquoted.
        return renameTableSql(schema, table, this.getConnectionProperties());
    }

    static String renameTableSql(String oldTableName, String newTableName, IdentifierQuoting connProps)
            throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("RENAME TABLE ");
        sb.append(oldTableName);
        sb.append(" TO ");
        sb.append(newTableName);
        return sb.toString();
    }

    @Override
    protected DatabaseDialect createInstance() {
        return new MySqlCompatDialect();
    }

}
