/*
 * Adapts the JDBC connection base class to MariaDB. Catalogs and schemas are listed through the
 * driver's DatabaseMetaData, one table is merged into another with a statement built by the
 * dialect, and a table definition is copied by rewriting SHOW CREATE TABLE output. It also builds
 * the jdbc:mysql connection URL from server, port, database, user and password settings. Date
 * values are sent as Timestamp and read back from UTC. The inner DdlTypeMapper maps JDBC type
 * codes to MariaDB column types for DDL. Every SQL statement it runs goes through executeQuery or
 * createReader of the base class.
 */
package GardeZa;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MariaDbMetaData extends AbstractJdbcConnection {
    
    /**
     * Handed to DatabaseDialect.forDriverName to pick the SQL dialect.
     */
    private static final String DRIVER_CLASS = "org.mariadb.jdbc.Driver";

    @Override
    public String[] getCatalogs2()
            throws Exception {
        // ensureOpen runs before the metadata call, which needs a live connection.
        ensureOpen();
        logMessage("Invoking " + "getCatalogs()", 5);
        ResultSetReader resultSet = new ResultSetReader(connection.getMetaData().getCatalogs());
        return this.readCatalogs(resultSet);
    }

    @Override
    public ParameterSet[] getSchemas2(String catalogName)
            throws Exception {
        ensureOpen();
        logMessage(StringUtil.format("Invoking getSchemas({0})", new String[]{catalogName}), 5);
        // A null schema pattern asks JDBC for every schema of the catalog; catalogName is also
        // handed on to readSchemas.
        ResultSetReader resultSet = new ResultSetReader(connection.getMetaData().getSchemas(catalogName, null));
        return this.readSchemas(resultSet, catalogName);
    }

    /**
     * Rejects unsupported server versions first. It then collects the source table's column names
     * in order, plus the positions of its key columns. For columns id (key), name and price, it
     * passes [id, name, price] with keyIndexes [0]. Column names come from the source table only.
     */
    @Override
    public void mergeTable(TableRef targetT, TableRef sourceT)
            throws Exception {
        if (!this.isVersionSupported()) {
            throw new MergeNotSupportedException(
                    DataAccessException.formatMessage(
                            "The merge operation is not supported in {0} data base.", new Object[]{this.getDatabaseName()}));
        }
        Column[] columns = this.getColumns(sourceT.getCatalog(), sourceT.getSchema(), sourceT.getTableName());
        List cs = new ArrayList();
        List ids = new ArrayList();
        for (int sql = 0; sql < columns.length; ++sql) {
            Column keys = columns[sql];
            cs.add(keys.getName());
            if (keys.isKey()) {
                ids.add(Integer.valueOf(sql));
            }
        }
        // Unboxes the key positions into the int array the dialect builder takes.
        int[] keyIndexes = new int[ids.size()];
        for (int i = 0; i < keyIndexes.length; ++i) {
            keyIndexes[i] = ((Integer)ids.get(i)).intValue();
        }
        String mergeSql = this.dbAdapter.buildIndexStatement(this.buildQualifiedName(sourceT),
                this.buildQualifiedName(targetT), cs, keyIndexes);
        ParsedStatement statement = new ParsedStatement(mergeSql, null, DialectKind.UNKNOWN);
        Query command = new Query(statement, 1);
        this.executeQuery(command, null, 0);
    }

    /**
     * The definition is read from temp and recreated under orig's name, and orig is returned. With
     * dropIfExist, orig is dropped first so that the CREATE TABLE does not clash with an existing
     * table.
     */
    @Override
    public TableRef createTempTable(TableRef temp, TableRef orig, boolean dropIfExist)
            throws Exception {
        if (dropIfExist) {
            String reader = "DROP TABLE IF EXISTS " + this.buildQualifiedName(orig);
            ParsedStatement sql = new ParsedStatement(reader, null, DialectKind.UNKNOWN);
            Query reader1 = new Query(sql, 1);
            this.executeQuery(reader1, null, 0);
        }
        ResultSetReader resultReader = null;
        String createSql = null;
        try {
            // SHOW CREATE TABLE returns the full DDL in its Create Table column; the reader is
            // closed in finally even when reading fails.
            resultReader = this.createReader("SHOW CREATE TABLE " + this.buildQualifiedName(temp), null);
            if (resultReader.next()) {
                createSql = this.buildCreateTableSql(resultReader.getString("Create Table"), this.buildQualifiedName(orig));
            }
        } finally {
            if (resultReader != null) {
                resultReader.close();
            }

        }
        // No row, or empty DDL, means the copy cannot be made.
        if (StringUtil.isNullOrEmpty(createSql)) {
            throw DataAccessException.create(
                    this.getDatabaseName(),
                    "The create \'{0}\' temp table operation failed.",
                    new Object[]{orig.plainName()});
        } else {
            Query command = new Query(new ParsedStatement(createSql, null, DialectKind.UNKNOWN), 1);
            this.executeQuery(command, null, 0);
            return orig;
        }
    }

    @Override
    protected String getDatabaseName() {
        // Used in error messages and passed to SourceUtil.skipIdentifier.
        return "Maria";
    }

    @Override
    protected DatabaseDialect createAdapter(String catalogName, String schemaName, HashMap<String, String> options) throws Exception {
        return DatabaseDialect.forDriverName(DRIVER_CLASS);
    }

    @Override
    protected CapabilityFlags createQueryContext() {
        // Enables both scale and precision support in the DDL type mapper.
        return new MariaDbMetaData.DdlTypeMapper(true, true);
    }

    @Override
    protected String getTableCatalog(ResultSetReader reader) throws Exception {
        return reader.getString("TABLE_CATALOG");
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> p) throws Exception {
        StringBuffer buf = new StringBuffer();
        String server = p.get("server");
        if(server != null && server.length() > 0) {
            buf.append("jdbc:mysql://").append(server).append(":");
            String port = p.get("port");
            if(port != null && port.length() > 0) {
                buf.append(port).append("/");
                String database = p.get("database");
                if(database != null && database.length() > 0) {
                    buf.append(database);
                }
                // The '?' follows even with no database, so user and password stay query
                // parameters.
                buf.append("?");

                String username = p.get("user");
                if(username != null && username.length() > 0) {
                    buf.append("user=").append(username).append("&");
                }

                String password = p.get("password");
                if(password != null && password.length() > 0) {
                    buf.append("password=").append(password);
                }

                return buf.toString();
            } else {
                throw new ApiException2(this.getDatabaseName(), "To connect please provide a value for port.");
            }
        } else {
            throw new ApiException2(this.getDatabaseName(), "You must provide a server to connect.");
        }
    }

    @Override
    protected String resolveIdentifier(String columnOrConstraintName, String fullTableName, String fullColumnName, String recordId) {
        // The alias comes from the first argument and the table from the last. ("id", …, "orders")
        // gives SELECT LAST_INSERT_ID() AS `id` FROM `orders`, which reads the last auto-increment
        // value generated on this connection.
        return StringUtil.format("SELECT LAST_INSERT_ID() AS `{0}` FROM `{1}`", new String[]{columnOrConstraintName, recordId});
    }

    @Override
    protected Object convertValue(Object value, int columnIndex, int jdbcColumnType) throws Exception {
        // DateValue2 values are converted to UTC and sent as a Timestamp built from epoch
        // milliseconds; other values pass through unchanged.
        if(value instanceof DateValue2) {
            value = new Timestamp(((DateValue2)value).toUtc().toDate().getTime());
        }

        return value;
    }

    @Override
    protected int normalizeSqlType(int jdbcType) {
        // LONGVARBINARY (-4), VARBINARY (-3) and BINARY (-2) all become BINARY; BLOB (2004) stays
        // BLOB.
        switch(jdbcType) {
            case -4:
            case -3:
            case -2:
                return -2;
            case 2004:
                return 2004;
            default:
                return super.normalizeSqlType(jdbcType);
        }
    }

    /**
     * Expects sql to begin with CREATE TABLE and the table name, as SHOW CREATE TABLE output does.
     */
    private String buildCreateTableSql(String sql, String newTableName) throws Exception {
        StatefulParser tokenizer = new StatefulParser(sql);
        tokenizer.setLocale("CREATE");
        tokenizer.setLocale("TABLE");
        // skip the original table name, keep the rest of the definition
        SourceUtil.skipIdentifier(tokenizer, getDatabaseName());
        // Keeps everything from the tokenizer's index onward, so the column list and table options
        // are reused under the new name.
        return "CREATE TABLE " + newTableName + " " + sql.substring(tokenizer.getIndex());
    }

    @Override
    protected Object getResultValue(ResultSet reader, int index, int jdbcType) throws Exception {
        // ResultSet columns are 1-based, hence index + 1. LONGVARBINARY (-4) is read as a stream
        // and LONGVARCHAR (-1) as a string.
        if(jdbcType == -4) {
            return reader.getBinaryStream(index + 1);
        } else if(jdbcType == -1) {
            return reader.getString(index + 1);
        } else if(jdbcType == 93) {
            Timestamp value = reader.getTimestamp(index + 1);
            return value != null
                    ? this.fromUtcTimestamp(value) : null;
        } else {
            return super.getResultValue(reader, index, jdbcType);
        }
    }

    /**
     * True for any non-empty driver string that contains maria in any letter case, such as
     * org.mariadb.jdbc.Driver; null or empty gives false.
     */
    public static boolean isMariaDriver(String driver) {
        return !StringUtil.isNullOrEmpty(driver) && (StringUtil.containsIgnoreCase(driver, "MARIA")
                || StringUtil.containsIgnoreCase(driver, "org.mariadb.jdbc.Driver"));
    }

    /**
     * Turns a type name into MariaDB DDL parts: the name, the length or precision, and the scale,
     * with empty strings where a part does not apply.
     */
    class DdlTypeMapper extends CapabilityFlags {
        /**
         * Largest DECIMAL precision and scale; the clamping below uses the same values as
         * literals.
         */
        private static final int MAX_DECIMAL_PRECISION = 65;
        private static final int MAX_DECIMAL_SCALE = 30;

        public DdlTypeMapper(boolean supportsScale, boolean supportsPrecision) {
            super(supportsScale, supportsPrecision);
        }

        @Override
        protected String[] filterStrings(String type, String precision, String scale, boolean unsigned) throws Exception {
            String name = "";
            String scale1 = "";
            String digits = "";
            // -1 is the default passed to parseInt and marks a missing precision or scale below.
            int typeCode = AbstractJdbcConnection.getSqlTypeCode(type);
            int p = StringUtil.parseInt(precision, -1);
            int frac = StringUtil.parseInt(scale, -1);
            switch(typeCode) {
                case -6:
                    name = "TINYINT";
                    break;
                case -5:
                    name = "BIGINT";
                    break;
                case -2:
                    name = "LONGBLOB";
                    break;
                case 3:
                    name = "DECIMAL";
                    // Precision is clamped to 1..65 and scale to 0..30, then scale to at most the
                    // precision. Precision 70 with scale 40 gives 65 and 30, precision 5 with
                    // scale 8 gives 5 and 5, and missing values give 1 and 0.
                    if(p < 1) {
                        p = 1;
                    }

                    if(p > 65) {
                        p = 65;
                    }

                    if(frac < 0) {
                        frac = 0;
                    }

                    if(frac > 30) {
                        frac = 30;
                    }

                    if(frac > p) {
                        frac = p;
                    }

                    scale1 = p + "";
                    digits = frac + "";
                    break;
                case 4:
                    name = "INT";
                    break;
                case 5:
                    name = "SMALLINT";
                    break;
                case 6:
                    name = "FLOAT";
                    break;
                case 8:
                    name = "DOUBLE";
                    break;
                case 12:
                    // VARCHAR keeps its length when one is given and either unsigned is set or the
                    // length is at most 255. 100 gives VARCHAR with 100; 1000 without unsigned, or
                    // no length at all, gives LONGTEXT.
                    if(p != -1 && (unsigned || p <= 255)) {
                        name = "VARCHAR";
                        scale1 = p + "";
                    } else {
                        name = "LONGTEXT";
                    }
                    break;
                case 16:
                    name = "BIT";
                    break;
                case 91:
                    name = "DATE";
                    break;
                case 92:
                    name = "TIME";
                    break;
                case 93:
                    name = "DATETIME";
                    break;
                case 2004:
                    name = "BLOB";
                    break;
                default:
                    // Type codes with no case here are reported as unsupported in DDL.
                    throw DataAccessException.create("MariaDataAccess",
                            "The data type {0} is not supported in DDL statement.",
                            new Object[]{type});
            }

            // Order is name, then precision or length, then scale.
            return new String[]{name, scale1, digits};
        }
    }
}
