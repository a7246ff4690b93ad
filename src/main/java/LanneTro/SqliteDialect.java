package LanneTro;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * The SQLite dialect, the default of the cache database.
 */
class SqliteDialect extends Dialect2 {

    public static final String DRIVER_CLASS_NAME = "org.sqlite.JDBC";
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public SqliteDialect() {
    }

    @Override
    public String defaultDriverName() {
        return DRIVER_CLASS_NAME;
    }

    // Booleans are stored as integers.
    @Override
    public int mapJdbcType(int jdbcType) {
        return jdbcType == java.sql.Types.BOOLEAN ? java.sql.Types.INTEGER : jdbcType;
    }

    /**
     * Timestamps and times are written as text with milliseconds, e.g. 2020-01-02T03:04:05.600, and
     * booleans as 1 or 0.
     */
    @Override
    public Object convertValue(Object value, int type) throws SQLException {
        if (value == null) {
            return null;
        }
        if (type == java.sql.Types.TIMESTAMP || type == java.sql.Types.DATE) {
            if (value instanceof Timestamp) {
                return this.dateTimeFormat.format(value);
            }
        } else if (type == java.sql.Types.TIME && value instanceof Time) {
            return this.timeFormat.format(value);
        }
        if (type == java.sql.Types.BOOLEAN && value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        }
        return super.convertValue(value, type);
    }

    @Override
    public String getDateTimeTypeName() {
        return "datetime";
    }

    @Override
    public String getDateTypeName() {
        return "date";
    }

    @Override
    public String getTimeTypeName() {
        return "datetime";
    }

    @Override
    public String getFloatTypeName() {
        return "double";
    }

    @Override
    public String getDecimalTypeName(int precision, int scale) {
        return "decimal";
    }

    @Override
    protected int getMaxPrecision() {
        return 31;
    }

    @Override
    public String getBigIntTypeName() {
        return "bigint";
    }

    @Override
    public String getIntTypeName() {
        return "integer";
    }

    @Override
    public String getTinyIntTypeName() {
        return "tinyint";
    }

    @Override
    public String getBitTypeName() {
        return "tinyint";
    }

    @Override
    public String getNVarcharMaxTypeName() {
        return "TEXT";
    }

    @Override
    public String getVarcharTypeName(boolean unicode, int size) {
        return "nvarchar(" + size + ")";
    }

    @Override
    public String quoteFormat() {
        return "[%s]";
    }

    @Override
    protected Dialect2 createDialect() {
        return new SqliteDialect();
    }

    @Override
    public boolean supportsIdentity() {
        return true;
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
    public boolean supportsQualifiedNames() {
        return false;
    }

    /** SQLite keeps a string of any length whatever size its column declares. */
    @Override
    public boolean enforcesColumnSize() {
        return false;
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

    /**
     * Names containing '[' or ']' cannot go inside brackets, so they are put in double quotes
     * with inner quotes doubled, e.g. a]b becomes "a]b".
     */
    @Override
    public String formatQuoted(String name) {
        if (!StringUtil.isNullOrEmpty(name) && (name.indexOf('[') != -1 || name.indexOf(']') != -1)) {
            name = StringUtil.replace(name, "\"", "\"\"");
            return "\"" + name + "\"";
        }
        return String.format(quoteFormat(), name);
    }
}
