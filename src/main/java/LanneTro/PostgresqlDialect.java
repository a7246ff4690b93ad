package LanneTro;

/**
 * The PostgreSQL dialect: names in double quotes, stored in lower case.
 */
class PostgresqlDialect extends Dialect2 {

    public static final String DRIVER_CLASS_NAME = "org.postgresql.Driver";

    @Override
    public String defaultDriverName() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    public String getAutoIncrementSyntax() {
        return " SERIAL PRIMARY KEY ";
    }

    @Override
    public String getTinyIntTypeName() {
        return "smallint";
    }

    @Override
    public String getBitTypeName() {
        return "boolean";
    }

    @Override
    public String getIntTypeName() {
        return "integer";
    }

    @Override
    public String getBigIntTypeName() {
        return "bigint";
    }

    @Override
    public String getFloatTypeName() {
        return "double precision";
    }

    @Override
    protected int getMaxPrecision() {
        return 1000;
    }

    @Override
    public String getDateTimeTypeName() {
        return "timestamp";
    }

    @Override
    public String getDateTypeName() {
        return "date";
    }

    @Override
    public String getTimeTypeName() {
        return "time";
    }

    @Override
    public String getNVarcharMaxTypeName() {
        return "text";
    }

    @Override
    public String getVarcharTypeName(boolean unicode, int size) {
        return "varchar(" + size + ")";
    }

    @Override
    public boolean supportsIdentity() {
        return true;
    }

    @Override
    public boolean supportsMerge() {
        return false;
    }

    @Override
    public boolean supportsLimit() {
        return true;
    }

    @Override
    public boolean isLowerCase() {
        return true;
    }

    @Override
    public String renameTable(String name, String newName) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ");
        sql.append(name);
        sql.append(" RENAME TO ");
        sql.append(newName);
        return sql.toString();
    }

    @Override
    protected Dialect2 createDialect() {
        return new PostgresqlDialect();
    }
}
