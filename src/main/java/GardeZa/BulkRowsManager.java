/*
 * Reads and writes rows of helper tables for bulk operations, held in one of two stores taken from
 * the session's metadata cache. Each table operation first passes the name through resolveTable,
 * which picks the store from a suffix after the last '#' and strips that suffix. SQL is built as
 * text, with identifiers quoted by the store when it is an SqlDatabase and values bound as
 * numbered @ parameters. The text is then parsed and run on the chosen store. Progress and error
 * text go to the session's onProgress. createResultsTable builds the LastResultInfo table of
 * per-operation success and error columns.
 */
package GardeZa;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class BulkRowsManager
{
    /**
     * Name of the results table; it has no '#', so resolveTable always places it in the default
     * store.
     */
    public static final String lastResultInfo       = "LastResultInfo";
    /**
     * Names of the fixed status columns that createResultsTable(Column[]) puts first in the
     * results table.
     */
    public static final String successColumn        = "Success";
    public static final String errorStatusCodeColumn        = "ErrorStatusCode";
    public static final String errorMessageColumn        = "ErrorMessage";
    public static final String errorDescriptionColumn    = "ErrorDescription";
    /**
     * Store for every name without a CACHE suffix, taken from the cache's temp store.
     */
    private ConnectionProperties        defaultStore;
    private ConnectionProperties        cacheStore;
    private AbstractCsvConnection        session;

    /**
     * Both store references are read once here, so a later reassignment of the cache's stores is
     * not seen by this manager.
     */
    public BulkRowsManager(AbstractCsvConnection session)
    {
        this.session = session;
        CacheManager cache = session.getMetadataCache();
        this.defaultStore = cache.getTempStore();
        this.cacheStore = cache.cacheConnection;
    }

    /**
     * resolveTable always builds a TableRef, so this returns whichever of the two stores the name
     * resolves to.
     */
    public ConnectionProperties getStore(String tableName) 
    {
        ConnectionProperties store = null;
        TableRef tinfo = resolveTable(tableName);
        if (tinfo != null)
        {
            store = tinfo.store;
        }
        return store;
    }

    /**
     * Selects every row and turns each into a ConnectionSettings4 keyed by column name, reading
     * every value as VARCHAR text.
     */
    public ConnectionSettings4[] queryRows(String tableName)
        throws Exception
    {
        session.onProgress("Query data from BulkRows table:"+tableName, 3);
        List<ConnectionSettings4> result = null;
        TableRef tinfo = resolveTable(tableName);
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ");
        query.append(quoteName(tinfo, tinfo.tableName));
        ResultCursor rdr = tinfo.store.execute(
            new Query(ParsedStatement.parse(query.toString()),1),null,0);
        try
        {
            result = new ArrayList<ConnectionSettings4>();
            // Index i in this metadata array is also the column position passed to getValueAt, so
            // names and values stay paired.
            Column[] columns = rdr.getRows();
            while (rdr.isOpen())
            {
                ConnectionSettings4 set = MetadataRowFactory.newContext();
                for (int i = 0; i < columns.length; i++)
                {
                    String cn = columns[i].getColumnName();
                    Object value = null;
                    try
                    {
                        value = (String)rdr.getValueAt(i,Types.VARCHAR);
                        // A SQL NULL is stored as an empty entry under "null:" plus the column
                        // name, so callers can tell it from an empty string; a null in Note gives
                        // "null:Note" = "".
                        if (null == value)
                        {
                            set.setEntry("null:"+cn, "");
                        }
                        else
                        {
                            set.setValue(
                                cn, 
                                (String)value);
                        }
                    }
                    catch (DataConversionException ex)
                    {
                        // values that cannot be read as text are skipped
                    }
                }
                result.add(set);
            }
        }
        finally
        {
            if (rdr != null)
            {
                rdr.close();
            }
        }
        // A table with no rows yields an empty array.
        return result.toArray(new ConnectionSettings4[result.size()]);
    }

    /**
     * Inserts one row with a parameter for every column the store reports for the table, not only
     * for the keys present in values.
     */
    public void insertRows(String tableName, ConnectionSettings4 values)
        throws Exception
    {
        session.onProgress("Insert data to BulkRows table:"+tableName, 3);
        TableRef tinfo = resolveTable(tableName);
        Column[] columns = null;
        try
        {
            columns = tinfo.store.getColumns(null,null,tinfo.tableName);
        }
        catch (Exception ex)
        {
            // A failure to read the columns is rethrown as ApiException2 carrying the described
            // cause.
            throw new ApiException2("",
                ErrorUtil.describe(ex));
        }
        if (columns != null && columns.length > 0)
        {
            StringBuilder inscols = new StringBuilder();
            StringBuilder insvals = new StringBuilder();
            ExecutionContext execParams = new ExecutionContext();
            for (Column col: columns)
            {
                if (inscols.length() > 0)
                {
                    inscols.append(", ");
                    insvals.append(", ");
                }
                String columnName = col.getColumnName();
                inscols.append(quoteName(tinfo, columnName));
                // Each parameter is named by the count before it is added, so columns A, B, C bind
                // to @0, @1, @2 and, outside an SqlDatabase, give INSERT INTO [T] ([A], [B], [C])
                // VALUES (@0, @1, @2).
                String pname = String.valueOf(execParams.size());
                insvals.append("@"+pname);
                int jdbcType = col.getDataType();
                // When the type name is the same String object as the literal "null", the value is
                // converted as VARCHAR, so BOOLEAN text is not turned into a Boolean; the declared
                // parameter still keeps the column's own type.
                if ("null" == col.getTypeName())
                {
                    jdbcType = Types.VARCHAR;
                }
                Object val = convertValue(values.getValue(columnName), jdbcType, 0);
                execParams.add(
                    new ParameterDeclaration(pname, col.getDataType(), val));
            }
            ParsedStatement stmt = ParsedStatement.parse(
                "INSERT INTO "+quoteName(tinfo, tinfo.tableName) + " ("+inscols.toString()+") "+
                "VALUES ("+insvals.toString()+")");
            try
            {
                // Parameters must be prepared against the parsed statement before execute;
                // datetime text uses the provider's SourceDatetimeStringFormat setting, with the
                // shown pattern as the fallback passed to getValue.
                EnvironmentUtils.prepareParameters(
                    stmt,
                    execParams,
                    CsvProviderRegistry.capabilities.getValue(
                        ConnectionProperty.SourceDatetimeStringFormat,
                        "yyyy-MM-dd'T'HH:mm:ss.fffzzz")
                );
                tinfo.store.execute(new Query(stmt,1),execParams,-100).close();
            }
            catch (Exception ex)
            {
                // The error is reported through progress and then rethrown unchanged.
                session.onProgress(
                    ErrorUtil.describe(ex), 3);
                throw ex;
            }
        }
        else
        {
            // Reached when the store reports no columns, so no statement is built.
            throw ErrorFactory2.create("",
                "Unable to retrieve columns for table [{0}].", new Object[0]);
        }
    }

    /**
     * Updates rows whose columnName equals columnValue, setting only those keys of values that
     * match a table column under StringUtil.namesEqual.
     */
    public void updateRows(String tableName, ConnectionSettings4 values, String columnName, String columnValue)
        throws Exception
    {
        session.onProgress("Update data to BulkRows table:"+tableName, 3);
        TableRef tinfo = resolveTable(tableName);
        Column[] columns = null;
        try
        {
            columns = tinfo.store.getColumns(null,null,tinfo.tableName);
        }
        catch (Exception ex)
        {
            throw ex;
        }
        if (columns != null && columns.length > 0)
        {
            StringBuilder updvals = new StringBuilder();
            ExecutionContext execParams = new ExecutionContext();
            // SET items follow table column order, not key order; a key that matches no column is
            // dropped, and each matching key adds its own item.
            for (Column col: columns)
            {
                for (String vcol : values.getKeys())
                {
                    if (StringUtil.namesEqual(col.getColumnName(), vcol))
                    {
                        if (updvals.length() > 0)
                        {
                            updvals.append(", ");
                        }
                        updvals.append(quoteName(tinfo, vcol));
                        String pname = String.valueOf(execParams.size());
                        updvals.append("= @"+pname);
                        // The value is converted with the matched column's type, so BOOLEAN
                        // columns receive a Boolean.
                        Object val = convertValue(values.getValue(vcol), col.getDataType(), 0);
                        execParams.add(
                            new ParameterDeclaration(pname, col.getDataType(), val));
                    }
                }
            }
            // The key value takes the next number after the SET parameters and is always bound as
            // VARCHAR; keys Name and Age with key column Id give SET [Name]= @0, [Age]= @1 WHERE
            // [Id] = @2.
            String keyParam = String.valueOf(execParams.size());
            execParams.add(
                new ParameterDeclaration(keyParam, Types.VARCHAR, columnValue));
            ParsedStatement stmt = ParsedStatement.parse(
                "UPDATE "+quoteName(tinfo, tinfo.tableName) + " SET " +updvals.toString() + 
                " WHERE "+quoteName(tinfo, columnName)+" = @"+keyParam);
            try
            {
                EnvironmentUtils.prepareParameters(
                    stmt,
                    execParams,
                    CsvProviderRegistry.capabilities.getValue(
                        ConnectionProperty.SourceDatetimeStringFormat,
                        "yyyy-MM-dd'T'HH:mm:ss.fffzzz")
                );
                tinfo.store.execute(new Query(stmt,1),execParams,0).close();
            }
            catch (Exception ex)
            {
                session.onProgress(
                    ErrorUtil.describe(ex), 3);
                throw ex;
            }
        }
        else
        {
            throw ErrorFactory2.create("BulkRows",
                "Unable to retrieve columns for table [{0}].", new Object[0]);
        }
    }

    /**
     * Deletes all rows of the table; failures are only logged.
     */
    public void clearRows(String tableName)
        throws Exception
    {
        session.onProgress("Clear data from BulkRows table:"+tableName, 3);
        TableRef tinfo = resolveTable(tableName);
        String delSql = "DELETE FROM "+quoteName(tinfo, tinfo.tableName);
        try
        {
            // The caller cannot tell from this method whether any rows were removed.
            tinfo.store.execute(new Query(
                ParsedStatement.parse(delSql),1),null,0).close();
        }
        catch (Exception ex)
        {
            session.onProgress(
                ErrorUtil.describe(ex), 3);
        }
    }

    /**
     * Builds one CREATE TABLE IF NOT EXISTS statement from the given columns, each written as its
     * quoted name followed by a store-formatted type.
     */
    public void createTable(String tableName, Column[] columns)
        throws Exception
    {
        session.onProgress("Create BulkRows table:"+tableName, 3);
        TableRef tinfo = resolveTable(tableName);
        StringBuilder ddl = new StringBuilder();
        ddl.append("CREATE TABLE IF NOT EXISTS");
        ddl.append(quoteName(tinfo, tinfo.tableName))
            .append(" ");
        ddl.append("(");
        int i = 0;
        for (Column col : columns)
        {
            if (i > 0)
            {
                ddl.append(", ");
            }
            ddl.append(quoteName(tinfo, col.getColumnName()))
                .append(" ");
            // Nullability, data type, precision, scale and length go to the store's formatType; a
            // store that is not an SqlDatabase gets TEXT for every column.
            ddl.append(columnType(
                tinfo,
                col.isMandatory(),
                col.getDataType(),
                col.getPrecision(),
                col.getScale(),
                col.getLength()));
            i++;
        }
        ddl.append(")");
        ParsedStatement stmt = ParsedStatement.parse(ddl.toString());
        try
        {
            tinfo.store.execute(new Query(stmt,1),null,0).close();
        }
        catch (Exception ex)
        {
            session.onProgress(
                ErrorUtil.describe(ex), 3);
            throw ex;
        }
    }

    /**
     * Same as the array overload with no extra columns, only the four status columns.
     */
    public void createResultsTable()
        throws Exception
    {
        session.onProgress("Create BulkRows Results table.", 3);
        createResultsTable(new Column[0]);
    }

    /**
     * The four status columns always come first in fixed order, then extraColumns in their given
     * order; a null extraColumns adds nothing.
     */
    public void createResultsTable(Column[] extraColumns)
        throws Exception
    {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(
                0, null, null, lastResultInfo,lastResultInfo, successColumn,
                Types.BOOLEAN,1,1,0, "Boolean", false,false,false,true,
                false,false,false, null,null,null));
        cols.add(new Column(
            1, null, null, lastResultInfo, lastResultInfo, errorStatusCodeColumn,
            Types.INTEGER, 10,10,0, "INTEGER", false,false,false,true, 
            false,false,false, null,null,null));
        cols.add(new Column(
            2, null, null, lastResultInfo, lastResultInfo, errorMessageColumn,
            Types.VARCHAR, 2000,2000,0, "VARCHAR", false,false,false,true, 
            false,false,false, null,null,null));
        cols.add(new Column(
            3, null, null, lastResultInfo, lastResultInfo, errorDescriptionColumn,
            Types.VARCHAR, 2000,2000,0, "VARCHAR", false,false,false,true, 
            false,false,false, null,null,null));
        if (extraColumns != null)
        {
            for (Column ec : extraColumns)
            {
                cols.add(ec);
            }
        }
        createTable(
            lastResultInfo, 
            cols.toArray(
                new Column[cols.size()]));
    }

    /**
     * A table counts as present only when the store returns at least one column; any exception
     * from getColumns gives false instead of propagating.
     */
    public boolean tableExists(String tableName)
    {
        TableRef tinfo = resolveTable(tableName);
        Column[] columns = null;
        try
        {
            columns = tinfo.store.getColumns(null,null,tinfo.tableName);
        }
        catch (Exception ex)
        {
            return false;
        }
        if (
            columns != null && 
            columns.length > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * A plain DROP TABLE, so dropping a missing table fails, and that error is reported and
     * rethrown.
     */
    public void dropTable(String tableName) 
        throws Exception
    {
        session.onProgress("Drop BulkRows table:"+tableName, 3);
        TableRef tinfo = resolveTable(tableName);
        String ddl = "DROP TABLE "+quoteName(tinfo, tinfo.tableName);
        try
        {
            tinfo.store.execute(new Query(
                ParsedStatement.parse(ddl),1),null,0).close();
        }
        catch (Exception ex)
        {
            session.onProgress(
                ErrorUtil.describe(ex), 3);
            throw ex;
        }
    }

    public Column[] getColumns(String catalogName, String schemaName, String tableName) throws Exception
    {
        TableRef tref = resolveTable(tableName);
        // The store is chosen from the suffix, and the name is passed on without the suffix.
        return tref.store.getColumns(catalogName, schemaName, tref.tableName);
    }

    /**
     * Releases nothing; the stores come from the session's cache and are not closed here.
     */
    public void close()
    {
    }

    /**
     * Splits at the last '#': "Orders#CACHE" gives Orders in the cache store, "Orders#tmp" gives
     * Orders in the default store, and "Orders" stays in the default store.
     */
    private TableRef resolveTable(String tableName)
    {
        String qname = tableName;
        String tname = qname;
        ConnectionProperties bs = defaultStore;
        // Using the last '#' keeps earlier ones in the name, so "A#B#CACHE" resolves to table
        // "A#B".
        int pos = qname.lastIndexOf("#");
        if (pos > -1)
        {
            tname = qname.substring(0, pos);
            String suf = qname.substring(pos+1);
            if (StringUtil.textEquals(suf,"CACHE"))
            {
                bs = cacheStore;
            }
        }
        return new TableRef(bs, qname, tname);
    }

    /**
     * Return a quoted name for use in SQL.
     * @param tinfo The table info related to the column to quote.
     * @param columnName The column name to quote.
     * @return The quoted name.
     */
    private static String quoteName(TableRef tinfo, String columnName)
    {
        // Outside an SqlDatabase the name is wrapped in brackets, so Orders becomes [Orders].
        String qc = "[" + columnName + "]";
        if (tinfo.store instanceof SqlDatabase)
        {
            qc = ((SqlDatabase) tinfo.store).quoteIdentifier(columnName);
        }
        return qc;        
    }

    private static String columnType(TableRef tinfo, boolean mandatory, int dbt, int precision, int scale, int length)
    {
        // TEXT is the fallback type for every column when the store cannot format types itself.
        String ct = "TEXT";
        if (tinfo.store instanceof SqlDatabase)
        {
            ct = ((SqlDatabase) tinfo.store).formatType(mandatory,dbt,precision,scale,length);
        }
        return ct;
    }

    /**
     * Converts the string value to the given JDBC type.
     * Only BOOLEAN is converted; other types keep the string.
     * 
     * @param val Value to convert.
     * @param dbt JDBC type.
     * @param precision Unused.
     * 
     * @return The converted value.
     * 
     * @throws ApiException2
     */
    private Object convertValue(String val, int dbt, int precision)
        throws ApiException2
    {
        // "1", and "y", "yes", "true" or "T" in any letter case give true; any other text, such as
        // "0" or "no", gives false.
        if (dbt == Types.BOOLEAN)
        {
            return (val.equals("1") ||
                        val.equalsIgnoreCase("y") ||
                        val.equalsIgnoreCase("yes") ||
                        val.equalsIgnoreCase("true") ||
                        val.equalsIgnoreCase("T") ? true : false);

        }
        
        return val;
    }

    /**
     * Simple holder of references used for query support.
     */
    private class TableRef
    {
        /**
         * Store chosen by the suffix; every SQL statement for this table runs on it.
         */
        public final ConnectionProperties        store;
        /**
         * Name exactly as passed in, suffix included.
         */
        public final String                    fullName;
        /**
         * Name with the suffix removed; this is the name written into SQL and passed to
         * getColumns.
         */
        public final String                    tableName;

        public TableRef(ConnectionProperties store, String fullName, String tableName)
        {
            this.store = store;
            this.fullName = fullName;
            this.tableName = tableName;
        }
    }
}
