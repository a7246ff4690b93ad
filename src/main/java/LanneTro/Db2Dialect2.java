/*
 * Supplies DB2-specific SQL type names, identifier quoting and feature flags to the shared
 * Dialect2 logic, which asks this subclass for each choice. Time and date-time columns share the
 * DATETIME name, values pass through convertValue unchanged, and queries are rendered by a
 * SqlBuilder built over the static Db2Dialect3 catalog with this dialect's options.
 */
package LanneTro;

import java.sql.SQLException;

// IBM DB2 dialect
class Db2Dialect2
    extends Dialect2
{
    /**
     * Static, so one catalog instance is shared by every Db2Dialect2; getCatalog and buildQuery
     * both use it.
     */
    private static final ParentContext typeMapping = new Db2Dialect3();

    public static final String DRIVER_NAME = "com.ibm.db2.jcc.DB2Driver"; //Class name to set up

    @Override
    public ParentContext getCatalog() { return typeMapping; }

    @Override
    public String getFloatTypeName() { return "DOUBLE"; }

    @Override
    public String getDateTimeTypeName() { return "DATETIME"; }

    @Override
    protected int getMaxPrecision() { return 31; }

    @Override
    public String getBigIntTypeName() { return "BIGINT"; }

    @Override
    public String getIntTypeName() { return "INT"; }

    @Override
    public String getTinyIntTypeName() { return "SMALLINT"; }

    @Override
    public String getBitTypeName() { return "BIT"; }

    @Override
    public String getNVarcharMaxTypeName() { return "CLOB"; }

    /**
     * The ansi flag is ignored, so size 50 gives VARCHAR(50) either way.
     */
    @Override
    public String getVarcharTypeName(boolean ansi, int size)
    { return "VARCHAR" + '(' + size + ')'; }

    @Override
    public String getTimeTypeName() { return "DATETIME"; } //same as DateTime (not TIMESTAMP datatype)

    @Override
    public String defaultDriverName() { return "com.ibm.db2.jcc.DB2Driver"; }

    /**
     * With %s replaced by an identifier such as Orders, this yields "Orders" in double quotes.
     */
    @Override
    public String quoteFormat() { return "\"%s\""; }

    @Override
    protected Dialect2 createDialect() { return new Db2Dialect2(); }

    @Override
    public Object convertValue(Object value, int typeCode)
    throws SQLException
    { return value; }

    @Override
    public boolean supportsLimit() { return true; }

    @Override
    public boolean supportsIdentity() { return false; }

    @Override
    public boolean supportsMerge() { return false; }

    @Override
    public boolean supportsSchemas() { return false; }

    /**
     * Always fails with the exception built for code 404, so no rename SQL is produced by this
     * dialect.
     */
    @Override
    public String renameTable(String sequenceName, String nullInputExpression)
    throws Exception
    { throw ErrorCodes2.createException(404); }

    @Override
    public String buildQuery(SqlStatement query) throws Exception
    {
        SqlBuilder builder = SqlBuilder.create(getCatalog());
        builder.setOptions(getOptions());
        return builder.build(query.getParsed());
    }

}
