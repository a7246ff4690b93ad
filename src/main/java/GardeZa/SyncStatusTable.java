/*
 * Stores one row per synchronized table in a status table named STATUS_TABLE_NAME in the cache
 * database, holding the table alias, last modification time, last run time, status and info. The
 * constructor calls initialize, which takes the dialect and connection string from the session's
 * DbSession, opens one JDBC connection and formats the column names; later statements use that
 * connection and those names. Each catalog and schema gets its own status table, which
 * createTableIfMissing creates on demand before loading, saving and listing. save picks INSERT or
 * UPDATE by calling load first and binds values through executeUpdate, and readStatus turns rows
 * back into SyncStatus objects. The static URL helpers rewrite the connection string's Pooling
 * parameter before connecting.
 */
package GardeZa;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads and writes the per-table sync status rows kept in the CDATA_SYNC_STATUS cache table.
 */
public class SyncStatusTable {
    /**
     * Taken from the DbSession by initialize; it opens the connection, supplies column types for
     * CREATE TABLE and decides identifier case in readColumn.
     */
    private DatabaseDialect dialect;
    /**
     * The single cache connection opened by initialize and used by every query until close.
     */
    private Connection connection;

    private String schema;
    /**
     * True once initialize has opened a connection that isn't closed; later calls to initialize
     * then return at once.
     */
    private boolean initialized;

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String STATUS_TABLE_NAME = "CDATA_SYNC_STATUS";
    /**
     * These start as plain names and initialize replaces them with the dialect's formatted
     * identifiers. SQL text and ColumnValue names use the formatted form, while readStatus reads
     * result columns by the plain names.
     */
    private String tableNameColumn = "TableName";
    private String lastModColumn = "LastModTime";
    private String lastRunColumn = "LastRunTime";
    private String statusColumn = "Status";
    private String infoColumn = "Info";

    /**
     * Supplies the dialect, the connection string and renderQualified, which renders every table
     * name used here.
     */
    private DbSession settings;

    /**
     * Provides settings and receives the level-4 warning when tableExists' probe fails.
     */
    private Session log;

    /**
     * settings must be assigned before initialize runs, since it reads it; connection failures
     * propagate out of the constructor.
     */
    public SyncStatusTable(Session log) throws Exception {
        settings = log.getDbSession();
        this.log = log;
        this.initialized = false;
        this.initialize();
    }

    /**
     * Deletes the row whose TableName equals the alias, or every row when tableRef is null, from
     * the status table of tableRef's catalog and schema (both null for a null ref). The alias is
     * inlined as a literal with quotes doubled. Returns true or throws.
     */
    public boolean deleteStatus(TableRef tableRef) throws Exception {
        TableRef ref = toStatusKey(tableRef);
        String ct = settings.renderQualified(ref);
        String qry = "DELETE FROM " + ct + (tableRef == null? "" : " WHERE " + this.tableNameColumn + " = '" + escapeLiteral(tableRef.getAlias()) + "'");
        return this.executeUpdate(qry, new ArrayList<ColumnValue>());
    }

    /**
     * One catalog and schema pair of nulls, so dropTables works only on the status table that has
     * no catalog or schema.
     */
    public boolean dropAllTables() throws Exception{
        ArrayList<String[]> del = new ArrayList<>();
        String[] d = new String[]{null, null};
        del.add(d);
        return this.dropTables(del);
    }

    public ArrayList<SyncStatus> loadAll() throws Exception {
        return this.listStatuses(null);
    }

    /**
     * Returns null when there is no connection or no row for the alias. The result carries the
     * caller's catalog and schema, because readStatus takes them from its arguments.
     */
    public SyncStatus load(TableRef tableRef) throws Exception {
        if (!this.createTableIfMissing(tableRef.getCatalog(), tableRef.getSchema())) return null;

        SyncStatus result = new SyncStatus();
        result.tableRef = tableRef;
        String qry = "SELECT * FROM " + this.getTableName(tableRef) + " WHERE " + this.tableNameColumn + " ='" + escapeLiteral(tableRef.getAlias()) + "'";
        ResultSet rs = null;
        try {
            rs = QueryRunner.executeQuery(this.connection, qry);
            // Only the first row is used; TableName is the primary key in tables made by
            // createTableIfMissing.
            if (rs.next()) {
                result = this.readStatus(rs, tableRef.getCatalog(), tableRef.getSchema());
            } else {
                result = null;
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (rs != null) rs.close();
        }
        return result;
    }

    /**
     * Drops the data tables in two passes. First it drops every data table named in the status
     * rows of the given pairs, skipping any that tableExists can't query. Then it drops each
     * pair's status table; listStatuses has already created missing ones, so the second pass finds
     * them. Returns false only when initialize reports no open connection.
     */
    public boolean dropTables(ArrayList<String[]> tables) throws Exception {
        if (!this.initialize()) return false;
        ArrayList<SyncStatus> existing = this.listStatuses(tables);
        if (existing != null) {
            for (SyncStatus s : existing) {
                if (this.tableExists(s.tableRef)) this.executeUpdate("DROP TABLE " + settings.renderQualified(s.tableRef), new ArrayList<ColumnValue>());
            }
        }
        for (int i = 0; i < tables.size(); i++) {
            // The empty name doesn't matter, since only catalog and schema locate the status
            // table.
            TableRef tableRef = new TableRef(tables.get(i)[0], tables.get(i)[1], "");
            TableRef ref = toStatusKey(tableRef);
            if (this.tableExists(ref)) {
                this.executeUpdate("DROP TABLE " + this.getTableName(tableRef), new ArrayList<ColumnValue>());
            }
        }
        return true;
    }

    /**
     * Returns false when initialize or table creation fails. It also returns false when
     * lastModTime, lastRunTime, status and info are all null or empty, because && then skips
     * executeUpdate even though load has already run.
     */
    public boolean save(TableRef tableRef, CalendarDate lastModTime, CalendarDate lastRunTime, String status, String info) throws Exception {
        SyncStatus statusToSave = new SyncStatus(tableRef, lastModTime, lastRunTime, status, info);

        if (!this.initialize() || !this.createTableIfMissing(statusToSave.tableRef.getCatalog(), statusToSave.tableRef.getSchema())) return false;

        String qry = "";
        boolean statusNotEmpty = ((statusToSave.lastModTime != null || statusToSave.lastRunTime != null || !StringUtil2.isNullOrEmpty(statusToSave.status) || !StringUtil2.isNullOrEmpty(statusToSave.info)) && statusToSave.tableRef != null);

        ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
        if (this.load(statusToSave.tableRef) == null) {
            // placeholder ignores its argument, so vals becomes ?,?,?,?,? and values must be added
            // in column order; the insert binds all five, nulls included.
            String vals = this.placeholder("p1");

            vals += "," + this.placeholder("p2");

            vals += "," + this.placeholder("p3");

            vals += "," + this.placeholder("p4");

            vals += "," + this.placeholder("p5");

            qry = "INSERT INTO " + this.getTableName(statusToSave.tableRef) + " (" + this.tableNameColumn + ", " + this.lastModColumn + ", " + this.lastRunColumn + ", " + this.statusColumn + ", " + this.infoColumn + ") VALUES (" + vals + ")";
            values.add(new ColumnValue(this.tableNameColumn, statusToSave.tableRef.getAlias()));
            values.add(new ColumnValue(this.lastModColumn, statusToSave.lastModTime));
            values.add(new ColumnValue(this.lastRunColumn, statusToSave.lastRunTime));
            values.add(new ColumnValue(this.statusColumn, statusToSave.status));
            values.add(new ColumnValue(this.infoColumn, statusToSave.info));

        } else {
            // Only non-null values are set. E.g. save(ref, t, null, "OK", null) on an existing row
            // gives UPDATE <status table> SET LastModTime=?,Status=? WHERE TableName=?, binding t,
            // OK and the alias in that order. An empty string is not null, so it is written.
            StringBuilder sb = new StringBuilder();

            this.appendValue(sb, values, this.lastModColumn, statusToSave.lastModTime);
            this.appendValue(sb, values, this.lastRunColumn, statusToSave.lastRunTime);
            this.appendValue(sb, values, this.statusColumn, statusToSave.status);
            this.appendValue(sb, values, this.infoColumn, statusToSave.info);

            sb.append(" WHERE ");
            this.appendValueWith(sb, values, this.tableNameColumn, statusToSave.tableRef.getAlias(), true);

            // The UPDATE prefix goes in last because appendValue builds the SET list first.
            sb.insert(0, "UPDATE " + this.getTableName(statusToSave.tableRef) + " SET ");

            qry = sb.toString();
        }
        return (statusNotEmpty && this.executeUpdate(qry, values));
    }

    /**
     * Selects, from the status table of tableRef's catalog and schema, the row whose TableName
     * equals lastModColumnAlias. The built query is re-rendered through the cache dialect, and the
     * call returns that row's lastModTime or null.
     */
    public CalendarDate getLastModTime(TableRef tableRef, String lastModColumnAlias) throws Exception {
        if (!this.createTableIfMissing(tableRef.getCatalog(), tableRef.getSchema())) return null;

        String qry = buildSelectQuery(tableRef, lastModColumnAlias);
        qry = this.dialect.renderStatement(ParsedStatement.parse(qry));

        ResultSet rs = null;
        SyncStatus result = null;
        try {
            rs = QueryRunner.executeQuery(this.connection, qry);
            if (rs.next()) {
                result = this.readStatus(rs, tableRef.getCatalog(), tableRef.getSchema());
            } else {
                result = null;
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (rs != null) rs.close();
        }
        return (result == null ? null : result.lastModTime);

    }

    /**
     * Returns at once after a successful run. It first connects with the connection string's
     * Pooling parameter replaced by False, and if that throws it connects with the string
     * unchanged. It throws when no connection or dialect results, then formats the column names
     * through the dialect.
     */
    private boolean initialize() throws Exception {
        if (this.initialized) return true;

        this.dialect = this.settings.getAdapter();
        String conn = this.settings.getConnectionString();

        if ((this.dialect != null) && !StringUtil2.isNullOrEmpty(conn)) {
            try {
                connection = this.dialect.connect(buildConnectionUrl(conn, "Pooling", "False"));
            } catch(Exception ex) {
                connection = this.dialect.connect(conn);
            }
            this.initialized = !connection.isClosed();
        }

        if (this.connection == null || this.dialect == null) {
            throw new Exception("Couldn't create a cache connection, please make sure you have set the cache settings properly.");
        }

        schema = this.dialect.getParameterMarker();

        this.tableNameColumn = this.dialect.getConnectionProperties().formatIdentifier(this.tableNameColumn);
        this.lastModColumn = this.dialect.getConnectionProperties().formatIdentifier(this.lastModColumn);
        this.lastRunColumn = this.dialect.getConnectionProperties().formatIdentifier(this.lastRunColumn);
        this.statusColumn = this.dialect.getConnectionProperties().formatIdentifier(this.statusColumn);
        this.infoColumn = this.dialect.getConnectionProperties().formatIdentifier(this.infoColumn);

        return this.initialized;
    }

    /**
     * Probes with WHERE 0=1, which reads no rows but fails when the table can't be queried. Any
     * SQLException counts as missing and is logged at level 4, the message always naming the
     * status table. Returns false when there is no connection or dialect.
     */
    private boolean tableExists(TableRef tableRef) {
        if (this.connection == null || this.dialect == null) {
            return false;
        }
        String struct = settings.renderQualified(tableRef);
        String qry = "SELECT * FROM " + struct + " WHERE 0=1";
        boolean exists;
        String error = null;

        try (PreparedStatement probe = connection.prepareStatement(qry)) {
            exists = probe.execute();
        } catch (SQLException sqlEx) {
            exists = false;
            error = sqlEx.getMessage();
        }

        if (error != null) {
            log.log(StringUtil2.format("The table [{0}] might not exist, check failed with: [{1}].", new String[]{STATUS_TABLE_NAME, error}), 4);
        }

        return exists;
    }

    /**
     * Returns false only when there is no connection or dialect. Otherwise it returns true when
     * the table exists or was created, because executeUpdate throws on failure.
     */
    private boolean createTableIfMissing(String catalog, String schema) throws Exception {
        if (connection == null || dialect == null) return false;

        TableRef table = new TableRef(catalog, schema, STATUS_TABLE_NAME);
        boolean result = true;
        if (!this.tableExists(table)) {
            // {0} is getTypeWithLength(true, 250) for TableName, which is the primary key. {1} is
            // getTypeName for both time columns, and {2} is getTypeWithLength(false, 1) for
            // Status. {3} is the Info type: LONG VARCHAR under ReadOnlyDialect, otherwise the
            // dialect's text type. {4} to {8} are the formatted column names.
            String strTemplate = "CREATE TABLE " + settings.renderQualified(table) + " ({4} {0}, {5} {1}, {6} {1}, {7} {2}, {8} {3}, PRIMARY KEY ({4}))";
            String[] dialectSpecificParams = {
                    this.dialect.getTypeWithLength(true, 250),
                    this.dialect.getTypeName(),
                    this.dialect.getTypeWithLength(false, 1),
                    (this.dialect instanceof ReadOnlyDialect? "LONG VARCHAR":this.dialect.getTextType()),
                    this.tableNameColumn, this.lastModColumn, this.lastRunColumn, this.statusColumn, this.infoColumn};
            strTemplate = StringUtil2.format(strTemplate, dialectSpecificParams);
            result = this.executeUpdate(strTemplate, new ArrayList<ColumnValue>());
        }

        return result;
    }

    /**
     * Appends col = 'val' with a leading comma when status is true and returns true; an empty or
     * null col appends nothing and returns false. val is inserted as given.
     */
    private boolean appendAssignment(boolean status, String col, String val, StringBuilder index) {
        if (!StringUtil2.isNullOrEmpty(col)) {
            if (status) index.append(", ");
            index.append(col).append(" = '").append(val).append("'");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds values by position in list order, so the list must match the ? order in the SQL.
     * CalendarDate becomes a Timestamp and anything else is bound as a String. Returns true or
     * throws an Exception carrying the query text and the driver message.
     */
    private boolean executeUpdate(String strProcedure, ArrayList<ColumnValue> values) throws Exception {
        try (PreparedStatement stmt = this.connection.prepareStatement(strProcedure)) {
            for (int i = 0; i < values.size(); i++) {
                // For HsqlDialect a null LastModTime or LastRunTime is bound as a null timestamp
                // rather than a null string.
                if (this.dialect instanceof HsqlDialect && (values.get(i).name.equals(this.lastModColumn) || values.get(i).name.equals(this.lastRunColumn)) && values.get(i).value == null ) {
                    stmt.setTimestamp(i + 1, null);
                } else if (values.get(i).value instanceof CalendarDate) {
                    stmt.setTimestamp(i + 1, new Timestamp(((CalendarDate) values.get(i).value).toDate().getTime()));
                } else {
                    // Values other than CalendarDate must be String or null for this cast.
                    stmt.setString(i + 1, (String) values.get(i).value);
                }
            }
            stmt.executeUpdate();
            return true;
        } catch (Exception ex) {
            throw new Exception("Query: [" + strProcedure + "] failed. Details: " + ex.getMessage());
        }
    }

    private void appendValue(StringBuilder index, ArrayList<ColumnValue> valIndex, String col, Object val) {
        this.appendValueWith(index, valIndex, col, val, false);
    }

    /**
     * Skips null values, so an UPDATE leaves those columns unchanged. It puts a comma before every
     * later pair unless neglectColon is set, as for the WHERE part. The p-name given to
     * placeholder only counts values; the SQL always gets ?.
     */
    private void appendValueWith(StringBuilder index, ArrayList<ColumnValue> valIndex, String col, Object val, boolean neglectColon) {
        if (val == null) {
            return;
        }
        if (index.length() > 0 && !neglectColon) {
            index.append(",");
        }
        valIndex.add(new ColumnValue(col, val));
        index.append(col).append("=").append(this.placeholder("p" + valIndex.size()));
    }

    private boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Renders the status table in tableRef's catalog and schema; tableRef's own name is ignored.
     */
    private String getTableName(TableRef tableRef) {
        return settings.renderQualified(toStatusKey(tableRef));
    }

    /**
     * A null tableRef yields null catalog and schema.
     */
    private TableRef toStatusKey(TableRef tableRef) {
        String catalog = tableRef == null? null : tableRef.getCatalog();
        String schema = tableRef == null? null : tableRef.getSchema();
        return new TableRef(catalog, schema, SyncStatusTable.STATUS_TABLE_NAME, SyncStatusTable.STATUS_TABLE_NAME);
    }

    private String placeholder(String param) {
        return "?";
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal.
    private static String escapeLiteral(String value) {
        // String.valueOf turns null into the text null; e.g. it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * A null list means one pair of nulls. For each pair the status table is created if missing
     * and all its rows are read. Returns null, not an empty list, when no rows are found; e.g. two
     * pairs with 2 and 0 rows give a list of 2.
     */
    public ArrayList<SyncStatus> listStatuses(ArrayList<String[]> tables) throws Exception {
        if (tables == null) {
            tables = new ArrayList<>();
            String[] d = new String[]{null, null};
            tables.add(d);
        }

        ArrayList<SyncStatus> statuses = new ArrayList<SyncStatus>();
        for (int i = 0; i < tables.size(); i++) {
            String catalog = tables.get(i)[0];
            String schema = tables.get(i)[1];
            TableRef ref = new TableRef(catalog, schema, STATUS_TABLE_NAME, STATUS_TABLE_NAME);
            if (this.createTableIfMissing(catalog, schema)) {
                ResultSet rs = QueryRunner.executeQuery(this.connection, "SELECT * FROM " + this.getTableName(ref));
                while (rs.next()) {
                    statuses.add(this.readStatus(rs, catalog, schema));
                }
                rs.close();
            }
        }

        return (statuses.size() == 0 ? null : statuses);
    }

    /**
     * Scans every entry without stopping, so the last match wins; returns null when statuses is
     * null or nothing matches.
     */
    private static SyncStatus findStatus(ArrayList<SyncStatus> statuses, TableRef tableRef) {
        SyncStatus result = null;
        if (statuses != null) {
            for (SyncStatus s : statuses) {
                if (sameKey(tableRef, s.tableRef)) {
                    result = s;
                }
            }
        }
        return result;
    }

    /**
     * Text columns come back as empty strings when null or empty, and time columns stay null then;
     * otherwise the timestamp is wrapped in a CalendarDate. TableName fills both name and alias of
     * the TableRef, while catalog and schema come from the caller.
     */
    private SyncStatus readStatus(ResultSet rs, String catalog, String schema) throws Exception {
        SyncStatus status = new SyncStatus();
        status.info = (String) this.readColumn(rs, "Info", false);
        status.status = (String) this.readColumn(rs, "Status", false);

        Object tmp = this.readColumn(rs, "LastRunTime", true);
        if (tmp != null) {
            if(tmp instanceof String){
            tmp = CalendarDate.parse((String)tmp).toDate();
        }

            status.lastRunTime = (tmp == null ? null : new CalendarDate((java.sql.Timestamp) tmp));
        }
        tmp = this.readColumn(rs, "LastModTime", true);

        if (tmp != null) {
            if(tmp instanceof String){
            tmp = CalendarDate.parse((String)tmp).toDate();
        }
            status.lastModTime = (tmp == null ? null : new CalendarDate((java.sql.Timestamp) tmp));
        }
        String name = (String) this.readColumn(rs, "TableName", false);
        status.tableRef = new TableRef(catalog, schema, name, name);
        return status;
    }

    /**
     * Returns false only if closing throws, and true also when no connection was ever opened.
     */
    public boolean close(){
       if(connection != null){
           try{
               connection.close();
           } catch(Exception ample){
               return false;
           }
       }
       return true;
    }

    /**
     * Holder for one status row. The no-argument constructor leaves tableRef and both times null,
     * and status and info empty.
     */
    public static class SyncStatus {
        public TableRef tableRef;
        public CalendarDate lastModTime;
        public CalendarDate lastRunTime;
        public String status;
        public String info;

        public SyncStatus() {
            this(null, null, null, "", "");
        }

        public SyncStatus(TableRef tableRef, CalendarDate lastModTime, CalendarDate lastRunTime, String status, String info) {
            this.tableRef = tableRef;
            this.lastModTime = lastModTime;
            this.lastRunTime = lastRunTime;
            this.status = status;
            this.info = info;
        }

        /**
         * Needs tableRef and both times non-null; both times are formatted with DATE_FORMAT.
         */
        public String[] toStringArray() {
            return new String[]{this.tableRef.getName(), this.lastModTime.format(DATE_FORMAT), this.lastRunTime.format(DATE_FORMAT), this.status, this.info};
        }
    }

    /**
     * Pairs a formatted column name with the value bound at its position; executeUpdate compares
     * the name against the time columns.
     */
    class ColumnValue {
        public String name;
        public Object value;

        public ColumnValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Uses the non-short-circuit & so all four comparisons run; both refs must be non-null.
     */
    private static boolean sameKey(TableRef tableRef, TableRef ref) {
        return StringUtil2.areEqual(tableRef.getCatalog(), ref.getCatalog())
                & StringUtil2.areEqual(tableRef.getSchema(), ref.getSchema())
                & StringUtil2.areEqual(tableRef.getAlias(), ref.getAlias())
                & StringUtil2.areEqual(tableRef.getName(), ref.getName());
    }

    /**
     * Adjusts the plain column name to the driver's case, and lower case wins if both flags are
     * true. Null or empty values give empty text for strings and null for dates.
     */
    private Object readColumn(ResultSet rs, String colName, boolean isDate) throws SQLException {
        Object ret = null;
        // Match the identifier case used by the driver.
        if (dialect.usesUpperCaseIdentifiers()) {
            colName = colName.toUpperCase();
        }
        if (dialect.usesLowerCaseIdentifiers()) {
            colName = colName.toLowerCase();
        }
        if (rs.getObject(colName) == null || rs.getObject(colName).toString().equals("")) {
            ret = (isDate ? null : "");
        } else {
            ret = (isDate ? rs.getTimestamp(colName) : rs.getString(colName));
        }
        return ret;
    }

    public static String buildUrlWithParam(Hashtable vals, String strUrl, String excludeKey, String withKey) throws ApiException2 {
        boolean firstProp = true;
        boolean relativePath = (strUrl != null) ? true : false;

        StringBuilder sb = new StringBuilder(relativePath ? strUrl : "");
        ParamWriter pw = new ParamWriter();

        Enumeration keys = vals.keys();
        while (keys.hasMoreElements()) {
            Object o = keys.nextElement();
            String key = o.toString();
            String val = key.toLowerCase().equals(excludeKey.toLowerCase())? withKey : (String)vals.get(key);
            if (key.toLowerCase().equals(excludeKey.toLowerCase()) && (withKey == null || withKey.equals(""))) {

            } else if (relativePath) {
                sb.append(firstProp ? "?" : "&").append(key).append("=").append(val);
                firstProp = false;
            } else {
                pw.add(key, StringUtil2.replaceAll(val, "^\"|\"$|^'|'$", ""));
            }
        }
        return relativePath ? sb.toString() : pw.build();
    }

    /**
     * parseUrl puts the part before ? in s[0], or null when the URL isn't read as a URI with a
     * query, which sends buildUrlWithParam down the ParamWriter path.
     */
    private static String buildConnectionUrl(String url, String connExcludeProp, String newVal) throws Exception {
        String[] s = new String[1];
        Hashtable settings = parseUrl(url, s);
        return buildUrlWithParam(settings, s[0], connExcludeProp, newVal);
    }

    /**
     * Strips a jdbc: prefix only for URI parsing, then splits the raw query on & and = into
     * propSet. Any exception here, including a pair without =, leaves the base null. The whole
     * string is then parsed by EnvironmentUtils.parseProperties instead.
     */
    public static Hashtable parseUrl(String url, String[] noParams) throws Exception {
        Hashtable propSet = new Hashtable();
        String strIniPart = null;
        try {
            URI u = URI.create(url.startsWith("jdbc:")? url.substring(5) : url);
            if (u.getRawQuery() != null) {
                String[] pairs = u.getRawQuery().split("&");
                for (String ind : pairs) {
                    String[] kv = ind.split("=");
                    propSet.put(kv[0], kv[1]);
                }
                String[] urlProps = StringUtil2.split(url, "?");
                strIniPart = urlProps[0];
            }
        } catch (Exception ex) {

        }
        if (strIniPart == null) {
            propSet = EnvironmentUtils.parseProperties(url);
        }
        noParams[0] = strIniPart;
        return propSet;
    }

    /**
     * Builds a SELECT * over the status table of tableRef's catalog and schema, filtered by
     * TableName equal to the given value. It returns SQL text, which getLastModTime re-parses and
     * renders for the cache dialect.
     */
    private static String buildSelectQuery(TableRef tableRef, String lastModColumnAlias) throws Exception {
        DialectFactory dialect = DialectFactory.create();
        dialect.setQuery(new SelectQuery(null));
        CloneableList<NamedEntity> columns = new CloneableList<>();
        columns.add(new StarColumn());
        dialect.setColumns(columns);
        dialect.setTable(new TableRef(tableRef.getCatalog(), tableRef.getSchema(), STATUS_TABLE_NAME));
        dialect.setWhere(new ComparisonExpression(new TypedFunctionItem("TableName"), CompareOperator.EQUAL, new CellReference(DataType.STRING, lastModColumnAlias)));
        return dialect.toSql();
    }

}
