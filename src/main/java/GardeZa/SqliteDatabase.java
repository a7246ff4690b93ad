/*
 * Connects to a SQLite database file through the org.sqlite JDBC driver and adapts the generic
 * JDBC connection layer to it. It reports one fixed catalog and one schema named SQLite, builds
 * the jdbc:sqlite URL from the database or datasource setting, and maps JDBC type codes to SQLite
 * DDL type names through the inner mapper. Column metadata rows become Column objects. Values are
 * converted on the way in (TIME to text, BOOLEAN to 1 or 0) and on the way out (TIMESTAMP read in
 * UTC). Temporary tables are copied with CREATE TABLE AS SELECT and filled through REPLACE INTO
 * statements.
 */
package GardeZa;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/*
    Connection settings
    - database (or datasource)
    The path to the SQLite database file.
*/
public class SqliteDatabase extends AbstractJdbcConnection {
    /**
     * Used both for the dialect lookup and for recognising driver names in isSqliteDriver.
     */
    private static final String DRIVER_CLASS_NAME = "org.sqlite.JDBC";

    /**
     * Shared static SimpleDateFormat instances are not thread-safe, so convertValue formats TIME
     * values while holding the formatter's lock.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");

    @Override
    public ConfigSource2 getSettings() {
        // Built on first call and reused afterwards; marked not editable, with no defaults or
        // overrides.
        if (settings == null) {
            settings = new ConfigSource2(new SqliteConnectionSettings());
            settings.editable = false;
            settings.defaults = null;
            settings.overrides = null;
        }

        return settings;
    }


    @Override
    protected DatabaseDialect createAdapter(String driverClassName, String driverClassPath, HashMap<String, String> connectionProps) throws Exception {
        // The arguments are ignored; the dialect always comes from the SQLite driver name.
        return DatabaseDialect.forDriverName(DRIVER_CLASS_NAME);
    }

    @Override
    public String[] getCatalogs2() throws Exception {
        ensureOpen();

        logMessage("Invoking getCatalogs()", 5);
        logMessage("Single Catalog:CData", 5);

        // SQLite has only one catalog
        return new String[] { "CData" };
    }

    @Override
    public ParameterSet[] getSchemas2(String catalog) throws Exception {
        ensureOpen();

        logMessage(StringUtil.formatMessage("Invoking getSchemas({0})", new String[] { catalog }), 5);

        // A null catalog or a case-insensitive match of the fixed catalog returns the single
        // schema; any other catalog returns an empty array.
        if (catalog == null || StringUtil.equalsIgnoreCase(catalog, "CData")) {
            logMessage(StringUtil.formatMessage("Single Schema. Catalog:{0}, Schema:{1}", new String[] { "CData", this.getDatabaseName() }), 5);
            return new ParameterSet[] {
                    new ParameterSet("CData", this.getDatabaseName(), null)
            };
        }

        return new ParameterSet[0];
    }

    @Override
    protected String getTableCat(ResultSetReader rs) throws Exception {
        // Every table is reported under the fixed catalog, regardless of the row, matching
        // getCatalogs2.
        return "CData";
    }

    @Override
    protected String getTableSchema(ResultSetReader resultSet) throws Exception {
        // The schema is always "SQLite", matching getSchemas2.
        return this.getDatabaseName();
    }

    @Override
    public PreparedStatement prepareUpsert(TableRef targetTempTable, Column[] tempColumns) throws Exception {

        IdentifierQuoting dbType = this.identifierFormat;

        StringBuilder cols = new StringBuilder();
        StringBuilder vals = new StringBuilder();
        int paramcount = tempColumns.length;
        // With columns a and b this builds quoted "a,b" and labels for @p1 and @p2, so parameters
        // bind in column order.
        for (int i = 0; i < paramcount; i ++) {
            Column c = tempColumns[i];
            if (cols.length() > 0) {
                cols.append(",");
                vals.append(",");
            }
            cols.append(dbType.quoteIdentifier(c.getColumnName()));
            vals.append(new CellReference("@p" + (i + 1)).toLabel(dbType));
        }

        String tableName = buildQualifiedName(targetTempTable);
        StringBuilder strSQL = new StringBuilder();
        // SQLite's REPLACE INTO deletes any row that conflicts on a unique constraint and then
        // inserts the new one.
        strSQL.append("REPLACE INTO ").append(tableName).append(" (")
              .append(cols.toString()).append(")")
              .append(" VALUES (").append(vals.toString()).append(")");

        // The caller owns the returned statement and binds one value per column.
        PreparedStatement pstmt = connection.prepareStatement(strSQL.toString());
        return pstmt;
    }

    @Override
    public TableRef createTempTable(TableRef srcTable, TableRef targetTempTable, boolean dropExisting) throws Exception {
        String fullTempTableName = buildQualifiedName(targetTempTable);
        String fullSourceTableName = buildQualifiedName(srcTable);

        // Drop temp table
        if (dropExisting) {
            // IF EXISTS lets the drop succeed when the temp table is not there yet.
            String strSQL1 = StringUtil.formatMessage("DROP TABLE IF EXISTS {0};\n", new String[] {fullTempTableName});
            Query query = new Query(new ParsedStatement(strSQL1, null, DialectKind.UNKNOWN), 1);
            this.executeQuery(query, null, 0);
        }

        // Create temp table as source table
        String strSqL = StringUtil.formatMessage("CREATE TABLE {0} AS SELECT * FROM {1};", new String[] { fullTempTableName, fullSourceTableName });
        // CREATE TABLE AS SELECT copies columns and rows; SQLite does not carry over keys or
        // constraints this way.
        Query query = new Query(new ParsedStatement(strSqL, null, DialectKind.UNKNOWN), 1);
        this.executeQuery(query, null, 0);

        return targetTempTable;
    }

    @Override
    protected String getDatabaseName() {
        return "SQLite";
    }


    /**
     * Fills the first slot of the returned array with the SQLite DDL type name for a JDBC type;
     * the other two slots stay empty.
     */
    class SqliteTypeMapper extends FieldStripper {

        public SqliteTypeMapper(boolean name, boolean isXml) {
             super(name, isXml);
        }

        @Override
        protected String[] filterStrings(String typeName, String colSize, String decimalDigits, boolean isUnicode) throws Exception {
            String[] result = new String[] { "", "", "" };
            String toCheck = "";

            int sqlType = AbstractJdbcConnection.getSqlTypeCode(typeName);
            // The column size is -1 when it cannot be parsed; it only feeds the VARCHAR branches.
            int colSizeInt = StringUtil.toInt(colSize, -1);
            StringUtil.toInt(decimalDigits, -1);

            // Cases are java.sql.Types codes: BIGINT becomes NUMERIC, TINYINT, INTEGER, SMALLINT
            // and BOOLEAN become INT, BINARY and BLOB become BLOB, DECIMAL, FLOAT and DOUBLE
            // become REAL.
            switch (sqlType) {
                case -5:
                    toCheck = "NUMERIC";
                    result[0] = toCheck;
                    break;
                case -6:
                    toCheck = "INT";
                    result[0] = toCheck;
                    break;
                case -2:
                    toCheck = "BLOB";
                    result[0] = toCheck;
                    break;
                case 2004:
                    // toCheck is still empty at this point, so BLOB is always chosen.
                    if(toCheck == null || toCheck.equals("")) {
                        toCheck = "BLOB";
                        result[0] = toCheck;
                    }
                    break;
                case 3:
                    toCheck = "REAL";
                    result[0] = toCheck;
                    break;
                case 4:
                    toCheck = "INT";
                    result[0] = toCheck;
                    break;
                case 5:
                    toCheck = "INT";
                    result[0] = toCheck;
                    break;
                case 6:
                case 8:
                    toCheck = "REAL";
                    result[0] = toCheck;
                    break;
                case 12:
                    // Every VARCHAR branch yields TEXT, whatever the size or Unicode flag.
                    if(colSizeInt != -1 && isUnicode) {
                        toCheck = "TEXT";
                        result[0] = toCheck;
                        break;
                    } else if(colSizeInt != -1 && colSizeInt <= 255) {
                        toCheck = "TEXT";
                        result[0] = toCheck;
                        break;
                    } else {
                        toCheck = "TEXT";
                        result[0] = toCheck;
                        break;
                    }
                case 16:
                    toCheck = "INT";
                    result[0] = toCheck;
                    break;
                case 91:
                    result[0] = "DATE";
                    break;
                case 92:
                    result[0] = "TIME";
                    break;
                case 93:
                    result[0] = "DATETIME";
                    break;
                default:
                    // Any code not listed, such as CHAR (1), throws.
                    throw DataAccessException.create("MySQLDataAccess", "The data type {0} is not supported in DDL statement.", new Object[] {typeName});
            }

            return result;

        }
    }

    @Override
    protected FieldStripper createQueryContext() {
        return new SqliteTypeMapper(false, false);
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> props) throws Exception {
        // The datasource key is read only when database is absent; an empty database value is kept
        // and ends in the "must provide" error.
        String dbPath = props.get("database");
        if (dbPath == null) {
            dbPath = props.get("datasource");
        }

        StringBuffer connectionString = new StringBuffer();

        if (dbPath != null && dbPath.length() > 0) {
            File f = new File(dbPath);
            // Checking existence first stops the SQLite driver from quietly creating a new empty
            // file for a mistyped path.
            if (!f.exists()) {
                throw new ApiException2("SQLite", "The specified database could not be found: " + dbPath + ".");
            }

            // A database of /data/app.db gives "jdbc:sqlite:/data/app.db".
            connectionString.append("jdbc:sqlite:").append(dbPath);

            return connectionString.toString();
        } else {
            throw new ApiException2("SQLite", "You must provide a value for the database to connect to.");
        }
    }

    @Override
    protected Column createColumnInfo(ResultSetReader rs, List<String> primaryKeys,
            String defaultCatalog, String defaultSchema, String defaultTable) throws Exception {
        
        String cat = rs.getString("TABLE_CAT", defaultCatalog);
        String schema = rs.getString("TABLE_SCHEM", defaultSchema);
        String table = rs.getString("TABLE_NAME", defaultTable);
        String column = rs.getString("COLUMN_NAME");
        String nativeTypeName = rs.getString("TYPE_NAME");
        // The type comes from the native type name, with "bigint" in any case forced to
        // Types.BIGINT.
        int sqlType = NameNormalizer.toSqlType(nativeTypeName);

        if (StringUtil.equalsIgnoreCase(nativeTypeName, "bigint")) {
            sqlType = Types.BIGINT;
        }

        // The type derived from the type name wins over the reported DATA_TYPE
        int jdbcSqlType = this.normalizeSqlType(rs.getInt("DATA_TYPE", -99));
        if (sqlType != jdbcSqlType) {
            jdbcSqlType = sqlType;
        }

        int ordinal = rs.getInt("ORDINAL_POSITION");
        // Column size defaults to 2000 when the row has none; precision is then derived from the
        // type and this length.
        int length = rs.getInt("COLUMN_SIZE", 2000);
        int scale = rs.getInt("DECIMAL_DIGITS");

        String sqlTypeName = this.getSqlTypeName(sqlType);
        String typeInfo = getFeatureSupport(rs.getInt("DATA_TYPE", -99), nativeTypeName);
        boolean isAutoIncrement = StringUtil.toBoolean(rs.getString("IS_AUTOINCREMENT"), false);
        boolean isGenerated = rs.getBoolean("IS_GENERATEDCOLUMN");
        boolean isDisabled = false;
        String isNulableStr = rs.getString("IS_NULLABLE");
        // The IS_NULLABLE text is parsed first, and the NULLABLE flag is used when it cannot be.
        boolean isNullable = StringUtil.toBoolean(isNulableStr, rs.getBoolean("NULLABLE"));
        boolean isReadOnly = rs.getBoolean("ISREADONLY");

        String description = rs.getString("REMARKS");
        // Primary key membership is an exact, case-sensitive name match.
        boolean isPrimaryKey = primaryKeys.contains(column);
        String defaultValue = null;
        
        Hashtable<String, String> infoHT = new Hashtable<String, String>();
        infoHT.put("isSearchable", typeInfo);
        int precision = PrecisionUtil.precisionFor(sqlType, length);

        // The full name is bracketed, as [cat].[SQLite].[t].[id].
        return new Column(ordinal, StringUtil.formatMessage("[{0}].[{1}].[{2}].[{3}]", new String[]{cat, schema, table, column}), cat, schema, table, null, column, null, sqlType, length, precision, scale, sqlTypeName, isGenerated, true, isDisabled, isNullable, isReadOnly, isPrimaryKey, isAutoIncrement, description, defaultValue, infoHT);
    }

    @Override
    protected String resolveIdentifier(String partitionField, String tableSchema, String columnName, String srcTable) throws Exception {
        // Partition field id on table t gives "SELECT MAX(id) AS id FROM t".
        return StringUtil.formatMessage("SELECT MAX({0}) AS {1} FROM {2}", new String[]{partitionField, partitionField, srcTable});
    }

    // Convert some special data types
    @Override
    protected Object convertValue(Object value, int sqlType, int window) throws Exception {
        // Null passes through unchanged for every type.
        if (value == null) {
            return null;
        }

        if (value instanceof DateValue2) {
            // DateValue2 is unwrapped so the checks below see a java.util.Date.
            value = ((DateValue2)value).toDate();
        }
        
        if (sqlType == Types.TIME && value instanceof Time) {
            // A TIME value becomes text such as "13:05:09.250".
            synchronized (timeFormat) {
                return timeFormat.format(value);
            }
        }

        if (sqlType == Types.BOOLEAN && (value instanceof Boolean)) {
            Boolean bval = (Boolean)value;
            // SQLite has no boolean storage class, so true and false are stored as 1 and 0.
            return bval ? 1 : 0;
        }

        return value;
    }

    @Override
    protected ValueFactory createDelegate() {
        return new ZeroOrderComparator(this, logger);
    }

    @Override
    protected Object getResultValue(ResultSet resultSet, int colIndex, int sqlType) throws Exception {
        Object ret = null;

        if (sqlType == Types.TIMESTAMP) {
            // colIndex is 0-based and JDBC columns are 1-based, hence the +1; stored timestamps
            // are read as UTC.
            ret = resultSet.getTimestamp(colIndex + 1, UTC_CALENDAR);
        } else {
            // Other types go to the base class with the index unchanged.
            ret = super.getResultValue(resultSet, colIndex, sqlType);
        }

        return ret;
    }


    public static boolean isSqliteDriver(String driver) {
        // Null or empty names are rejected; any name containing "sqlite" in any case, such as
        // org.sqlite.JDBC, matches.
        if (StringUtil.isNullOrEmpty(driver)) {
            return false;
        }

        return StringUtil.containsIgnoreCase(driver, "sqlite") || StringUtil.containsIgnoreCase(driver, DRIVER_CLASS_NAME);
    }
}
