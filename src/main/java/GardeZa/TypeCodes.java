package GardeZa;

import java.math.BigDecimal;
import java.util.List;

/**
 * Maps between Java classes and the type names of schema files ("int", "string", "datetime"
 * and so on, as NameNormalizer.toSqlType reads them).
 */
public class TypeCodes {

    /** The type name of a value's class; a class without a name of its own is "string". */
    public static String forClass(Class<?> c) {
        if (c == Integer.class || c == int.class)
            return "int";
        if (c == Long.class || c == long.class)
            return "long";
        if (c == Short.class || c == short.class)
            return "short";
        if (c == Boolean.class || c == boolean.class)
            return "bool";
        if (c == Float.class || c == float.class)
            return "float";
        if (c == Double.class || c == double.class)
            return "double";
        if (BigDecimal.class.isAssignableFrom(c))
            return "decimal";
        if (java.sql.Date.class.isAssignableFrom(c))
            return "date";
        if (java.sql.Time.class.isAssignableFrom(c))
            return "time";
        if (java.util.Date.class.isAssignableFrom(c) || CalendarDate.class.isAssignableFrom(c))
            return "datetime";
        if (c == byte[].class)
            return "binary";
        return "string";
    }

    /**
     * The Java class of a type name, without regard to case; an unknown name gives String.
     */
    public static Class toJavaClass(String typeName) {
        String t = typeName == null ? "string" : typeName.trim().toLowerCase();
        if (t.startsWith("xs:"))
            t = t.substring(3);
        if (t.equals("int") || t.equals("integer") || t.equals("int32"))
            return int.class;
        if (t.equals("long") || t.equals("int64") || t.equals("bigint"))
            return long.class;
        if (t.equals("short") || t.equals("int16"))
            return short.class;
        if (t.equals("byte") || t.equals("tinyint"))
            return Byte.class;
        if (t.equals("bool") || t.equals("boolean"))
            return boolean.class;
        if (t.equals("float") || t.equals("real"))
            return float.class;
        if (t.equals("double"))
            return double.class;
        if (t.equals("decimal"))
            return BigDecimal.class;
        if (t.equals("datetime") || t.equals("timestamp") || t.equals("date"))
            return java.sql.Date.class;
        if (t.equals("time") || t.equals("timespan"))
            return java.sql.Time.class;
        if (t.equals("binary"))
            return byte[].class;
        return String.class;
    }

    public static boolean isNumeric(Object value) {
        return value instanceof Number;
    }

    /** True when the list holds the name, compared without regard to case. */
    public static boolean contains(String name, List list) {
        for (Object item : list)
            if (item != null && item.toString().equalsIgnoreCase(name))
                return true;
        return false;
    }

    /** The columns of a table, as the connection describes them. */
    public static ColumnMetaDataList getColumns(AbstractCsvConnection connection, String catalog, String schema, String table) throws ApiException2 {
        return connection.getTableColumns(catalog, schema, table);
    }

    /**
     * The columns of a table by the service's column schema query, each as a ColumnInfo at its own
     * position. A failed query throws ApiException2.
     */
    public static ColumnInfo[] getColumns(RemoteFileService connection, String table) throws ApiException2 {
        Column[] columns;
        try {
            columns = connection.queryIndexes(null, null, table);
        } catch (ApiException2 e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException2("", e.getMessage(), e);
        }
        ColumnInfo[] result = new ColumnInfo[columns.length];
        for (int i = 0; i < columns.length; i++) {
            result[i] = columns[i] instanceof ColumnInfo ? (ColumnInfo) columns[i] : new ColumnInfo(columns[i].getOrdinal(), columns[i]);
        }
        return result;
    }

    public static Column[] loadColumns(RemoteFileService connection, String table) throws ApiException2 { return getColumns(connection, table); }

    /**
     * The text of a schema file (.rsd) for a table: an rsb:info with the table's title and
     * description, the settings as other: attributes and one attr a column (name, xs:type, key,
     * readonly, isnullable, columnsize, decimaldigits, desc and the column's own other: values), then
     * one rsb:script a request method (GET, POST, MERGE, DELETE, GETDELETED) that calls the op given
     * for it; a method without an op is left out. With indent every element starts a line.
     */
    public static String buildSchema(RowSet table, Column[] columns, ConnectionSettings4 settings, String getOp,
            String postOp, String mergeOp, String deleteOp, String getDeletedOp, boolean indent) throws ApiException2 {
        String nl = indent ? "\r\n" : "";
        String in1 = indent ? "  " : "";
        String in2 = indent ? "    " : "";
        StringBuilder sb = new StringBuilder();
        // The root element opens as the system scripts' do, with the script namespace.
        String sysScript = CsvSystemScripts.getCsv().getScript("SYS_DISCONNECT.RSD");
        sb.append(sysScript, 0, sysScript.indexOf('>') + 1).append(nl);
        sb.append(in1).append("<rsb:info title=\"").append(StringUtil.xmlEncode(table.getName(), true)).append('"');
        if (!StringUtil.isNullOrEmpty(table.getRemarks()))
            sb.append(" desc=\"").append(StringUtil.xmlEncode(table.getRemarks(), true)).append('"');
        String[] names = settings == null ? new String[0] : settings.getNames();
        for (int i = 0; i < names.length; i++) {
            String value = settings.getValue(names[i]);
            // Only the plain settings are kept; the request's own values (rss:title, _opname,
            // @x-http-method) are no attribute names of the info.
            if (value != null && names[i].matches("[A-Za-z][A-Za-z0-9_\\-]*"))
                sb.append(" other:").append(names[i]).append("=\"").append(StringUtil.xmlEncode(value, true)).append('"');
        }
        sb.append('>').append(nl);
        for (int i = 0; i < columns.length; i++) {
            Column c = columns[i];
            sb.append(in2).append("<attr name=\"").append(StringUtil.xmlEncode(c.getColumnName(), true)).append('"');
            sb.append(" xs:type=\"").append(schemaTypeOf(c)).append('"');
            if (c.isKey())
                sb.append(" key=\"true\"");
            if (c.isReadOnly())
                sb.append(" readonly=\"true\"");
            sb.append(" isnullable=\"").append(c.isNullable()).append('"');
            if (c.getColumnSize() > 0)
                sb.append(" columnsize=\"").append(c.getColumnSize()).append('"');
            if (c.getScale() > 0)
                sb.append(" decimaldigits=\"").append(c.getScale()).append('"');
            if (!StringUtil.isNullOrEmpty(c.getDescription()))
                sb.append(" desc=\"").append(StringUtil.xmlEncode(c.getDescription(), true)).append('"');
            String[] keys = c.getExtraInfoKeys();
            for (int k = 0; k < keys.length; k++) {
                if (keys[k].startsWith("other:") && c.getExtraInfo(keys[k]) != null)
                    sb.append(' ').append(keys[k]).append("=\"").append(StringUtil.xmlEncode(String.valueOf(c.getExtraInfo(keys[k])), true)).append('"');
            }
            sb.append(" />").append(nl);
        }
        sb.append(in1).append("</rsb:info>").append(nl);
        String[] methods = { "GET", "POST", "MERGE", "DELETE", "GETDELETED" };
        String[] ops = { getOp, postOp, mergeOp, deleteOp, getDeletedOp };
        for (int i = 0; i < methods.length; i++) {
            if (StringUtil.isNullOrEmpty(ops[i]))
                continue;
            sb.append(in1).append("<rsb:script method=\"").append(methods[i]).append("\">").append(nl);
            sb.append(in2).append("<rsb:call op=\"").append(StringUtil.xmlEncode(ops[i], true)).append("\">").append(nl);
            sb.append(in2).append(in1).append("<rsb:push />").append(nl);
            sb.append(in2).append("</rsb:call>").append(nl);
            sb.append(in1).append("</rsb:script>").append(nl);
        }
        sb.append("</rsb:script>");
        return sb.toString();
    }

    /** The schema type name of a column: its own type name, else the name of its Java class. */
    private static String schemaTypeOf(Column c) {
        if (!StringUtil.isNullOrEmpty(c.getDataTypeName()))
            return c.getDataTypeName();
        try {
            return forClass(Class.forName(c.getJavaClassName()));
        } catch (ClassNotFoundException e) {
            return "string";
        }
    }

    /**
     * The metadata row of a table of the accessor's connection: among its tables, then, with views
     * set, among its views. A table that is not there is an invalid object name.
     */
    public static RowSet loadRowSet(TableAccessor accessor, String table, boolean views) throws ApiException2 {
        RemoteFileService connection = (RemoteFileService) accessor.getObject("connection");
        try {
            RowSet[] found = connection.queryRows(null, null, table);
            if ((found == null || found.length == 0) && views)
                found = connection.queryColumns(null, null, table);
            if (found != null && found.length > 0)
                return found[0];
        } catch (ApiException2 e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException2("ListTables", StringUtil.describe(e), e);
        }
        throw new ApiException2("", MessageCatalog.format(MessageCatalog.INVALID_OBJECT_NAME, new Object[] { table }));
    }

    /** The metadata row of a table, as an Index, the way loadRowSet finds it. */
    public static Index resolveIndex(TableAccessor accessor, String table, boolean views) throws ApiException2 {
        RowSet row = loadRowSet(accessor, table, views);
        if (row instanceof Index)
            return (Index) row;
        return new Index(row.getCatalog(), row.getSchema(), row.getName(), row.getTableType(), row.getRemarks(),
                row.getDescription(), row.isHidden(), row.getProperties());
    }

    /**
     * The metadata row of a table, looked for among the connection's tables when tables is set and
     * then among its views when views is set; null when none matches. A failed lookup throws
     * ApiException2.
     */
    public static RowSet lookupTable(AbstractCsvConnection connection, String catalog, String schema, String table, boolean tables, boolean views) throws ApiException2 {
        try {
            RowSet[] found = tables ? connection.queryRows(catalog, schema, table) : null;
            if (found != null && found.length > 0)
                return found[0];
            found = views ? connection.getViews(catalog, schema, table) : null;
            if (found != null && found.length > 0)
                return found[0];
            return null;
        } catch (ApiException2 e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException2("ListTables", StringUtil.describe(e), e);
        }
    }

    public static ColumnMetaDataList columnsOf(AbstractCsvConnection connection, String catalog, String schema, String table) throws ApiException2 { return getColumns(connection, catalog, schema, table); }

    /**
     * Logs at verbosity 2 that the statement ran: its text, the rows it affected when known (not
     * -1) and the milliseconds since start.
     */
    public static void logQueryTime(AbstractCsvConnection connection, SqlText query, int fetchSize, long rowCount, long start) {
        long elapsed = System.currentTimeMillis() - start;
        String message = MessageCatalog.format("Executed query: [{0}].", query == null ? "" : query.getText());
        if (rowCount < 0)
            message += " " + MessageCatalog.format("Success: ({0} ms).", Long.valueOf(elapsed));
        else
            message += " " + MessageCatalog.format("Success: {0} results ({1} ms).", Long.valueOf(rowCount), Long.valueOf(elapsed));
        connection.onProgress(message, 2);
    }

    public static void recordOfflineUpdate(AbstractCsvConnection connection, SqlText query, int fetchSize, long rowCount, long start) { logQueryTime(connection, query, fetchSize, rowCount, start); }

    /**
     * Logs at verbosity 2 one page a statement fetched: its rows, the milliseconds since start and
     * the cursor of the next page when there is one. A statement without a connection logs nothing.
     */
    public static void recordFetch(AbstractDataStatement statement, String cursor, int size, long start) {
        AbstractCsvConnection connection = statement.getConnection();
        if (connection == null)
            return;
        long elapsed = System.currentTimeMillis() - start;
        String message = MessageCatalog.format("Page successful: {0} results ({1} ms).", Integer.valueOf(size), Long.valueOf(elapsed));
        if (!StringUtil.isEmpty(cursor))
            message += " " + MessageCatalog.format("NextPage: [{0}].", cursor);
        connection.onProgress(message, 2);
    }

    /**
     * Logs at verbosity 1 that a paged statement ran: its text, the rows of all its pages and the
     * milliseconds since start. A statement without a connection logs nothing.
     */
    public static void recordStatement(AbstractDataStatement statement, String sql, int fetchSize, long rowCount, long start) {
        AbstractCsvConnection connection = statement.getConnection();
        if (connection == null)
            return;
        long elapsed = System.currentTimeMillis() - start;
        String message = MessageCatalog.format("Executed query: [{0}].", sql == null ? "" : sql);
        message += " " + MessageCatalog.format("Success: {0} results ({1} ms).", Long.valueOf(rowCount), Long.valueOf(elapsed));
        connection.onProgress(message, 1);
    }

    /**
     * Puts the parameter values into the parameter references of the parsed statement, typed
     * with each parameter's SQL type, so that date and time values read back as text in the
     * datetime format given. A reference "@1" of a "?" takes the parameter named "1".
     */
    public static void convertDatetimeParameters(ParsedStatement statement, ExecutionContext parameters, String format) {
        if (statement == null || statement.getBuffer() == null || parameters == null)
            return;
        for (CellReference ref : statement.getBuffer().getParameters()) {
            ParameterDeclaration p = EnvironmentUtils.findParameter(parameters, ref.getName());
            if (p == null && ref.getName().startsWith("@"))
                p = EnvironmentUtils.findParameter(parameters, ref.getName().substring(1));
            if (p != null)
                ref.setValue(new TypedValue(p.getDataType(), p.getValue(), format));
        }
    }

    public static void applyDateFormat(ParsedStatement statement, ExecutionContext parameters, String format) { convertDatetimeParameters(statement, parameters, format); }

    /** The number of rows the statement behind the cursor inserted, updated or deleted. */
    public static long countAffectedRows(ResultCursor cursor) {
        return cursor.getUpdateCount();
    }

    /** Throws NumberFormatException when the text is no integer. */
    public static int toInt(String s) {
        return StringUtil.toInt(s);
    }

    /**
     * The id under which a read's cursor is kept between pages: the one the request carries, else
     * the connection's and query's, which every page of one query shares (the next page asks with
     * the same query), or a new one outside a query.
     */
    public static String getIteratorId(TableAccessor accessor, ConnectionSettings4 settings) throws ApiException2 {
        String id = settings.get("iteratorid");
        if (!StringUtil.isNullOrEmpty(id))
            return id;
        Object queryId = accessor.getObject("queryid");
        if (queryId == null || StringUtil.isNullOrEmpty(queryId.toString()))
            return UniqueIdGenerator.next();
        return ((AbstractCsvConnection) accessor.getObject("connection")).getConnectionId() + ":" + queryId;
    }
}
