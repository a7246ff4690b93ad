package LanneTro;

/**
 * The Oracle dialect: names in double quotes, stored in upper case.
 */
class DelimitedDialect extends Dialect2 {

    public static final String DRIVER_CLASS_NAME = "oracle.jdbc.OracleDriver";

    public DelimitedDialect() {
    }

    public DelimitedDialect(String driverName) {
        setDriverName(driverName);
    }

    @Override
    public String defaultDriverName() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    public String getTinyIntTypeName() {
        return "NUMBER(3)";
    }

    @Override
    public String getBitTypeName() {
        return "NUMBER(1)";
    }

    @Override
    public String getIntTypeName() {
        return "NUMBER(10)";
    }

    @Override
    public String getBigIntTypeName() {
        return "NUMBER(19)";
    }

    @Override
    public String getFloatTypeName() {
        return "BINARY_DOUBLE";
    }

    @Override
    protected int getMaxPrecision() {
        return 38;
    }

    @Override
    public String getDateTimeTypeName() {
        return "TIMESTAMP";
    }

    @Override
    public String getDateTypeName() {
        return "DATE";
    }

    @Override
    public String getTimeTypeName() {
        return "TIMESTAMP";
    }

    @Override
    public String getNVarcharMaxTypeName() {
        return "NCLOB";
    }

    // NVARCHAR2 holds at most 2000 characters.
    @Override
    public String getVarcharTypeName(boolean unicode, int size) {
        if (size > 2000) {
            return "NCLOB";
        }
        return "NVARCHAR2(" + size + ")";
    }

    @Override
    public boolean supportsIdentity() {
        return false;
    }

    @Override
    public boolean supportsMerge() {
        return true;
    }

    @Override
    public boolean supportsLimit() {
        return false;
    }

    @Override
    public boolean isUpperCase() {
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
        return new DelimitedDialect(getDriverName());
    }
}
