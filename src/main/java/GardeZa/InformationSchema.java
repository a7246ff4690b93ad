package GardeZa;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The INFORMATION_SCHEMA database of the MySQL remoting server: answers queries of its tables
 * (SCHEMATA, TABLES, VIEWS, COLUMNS and the others SchemaDefinitions describes) from the
 * databases registered with it, each listed through its own driver. The column layouts are
 * those of SchemaDefinitions; tables the databases give no rows for (TRIGGERS, STATISTICS, FILES)
 * come back empty. Transactions and the other connection members do nothing, as in
 * SchemaProvider.
 */
final class InformationSchema implements ConnectionProperties
{
    private static final String SCHEMA_NAME = "INFORMATION_SCHEMA";
    private static final String CATALOG_NAME = "def";

    private final Vector<PermissionTable> databases = new Vector<PermissionTable>();
    private final Vector<DatabaseDriver> drivers = new Vector<DatabaseDriver>();
    private RemoteFileService context;
    private EventSink2 parent;

    public InformationSchema()
    {
    }

    /** Registers a database whose tables and columns the driver lists. */
    public void addDatabase(PermissionTable database, DatabaseDriver driver)
    {
        synchronized (databases)
        {
            databases.add(database);
            drivers.add(driver);
        }
    }

    @Override
    public ConfigSource2 getSourceInfo()
    {
        return null;
    }

    @Override
    public void setContext(RemoteFileService context)
    {
        this.context = context;
    }

    @Override
    public boolean hasMoreRows() throws Exception
    {
        return false;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception
    {
    }

    @Override
    public void beginTransaction() throws Exception
    {
    }

    @Override
    public void commit() throws Exception
    {
    }

    @Override
    public void rollback() throws Exception
    {
    }

    @Override
    public int getRowCount() throws Exception
    {
        return -1;
    }

    @Override
    public void setFetchSize(int size) throws Exception
    {
    }

    @Override
    public void close() throws Exception
    {
    }

    @Override
    public String[] getCatalogs() throws Exception
    {
        return new String[] { CATALOG_NAME };
    }

    @Override
    public ParameterSet[] getSchemas(String catalog) throws Exception
    {
        return new ParameterSet[0];
    }

    @Override
    public RowSet[] getTables(String catalog, String schema, String table) throws Exception
    {
        return new RowSet[0];
    }

    @Override
    public RowSet[] getViews(String catalog, String schema, String view) throws Exception
    {
        return new RowSet[0];
    }

    /** The columns of an INFORMATION_SCHEMA table (none for a table it doesn't have). */
    @Override
    public Column[] getColumns(String catalog, String schema, String table) throws Exception
    {
        DeleteHandler[] defs = table == null ? null : SchemaDefinitions.tableDefinitionsFor(table);
        if (defs == null)
            return new Column[0];
        Column[] columns = new Column[defs.length];
        for (int i = 0; i < defs.length; i++)
        {
            DeleteHandler def = defs[i];
            int sqlType = toSqlType(def.getType());
            columns[i] = new Column(i + 1, CATALOG_NAME, SCHEMA_NAME, table.toUpperCase(), table.toUpperCase(),
                def.getName(), sqlType, def.getLength(), def.getLength(), def.getDecimals(),
                MysqlTypes.typeName(sqlType, 0, Boolean.FALSE), false, true, false,
                (def.getFlags() & 0x1) == 0, true, false, false, null, null, new Hashtable());
        }
        return columns;
    }

    @Override
    public ForeignKeyInfo[] getIndexes(String catalog, String schema, String table) throws Exception
    {
        return new ForeignKeyInfo[0];
    }

    @Override
    public IndexInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception
    {
        return new IndexInfo[0];
    }

    @Override
    public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception
    {
        return new ProcedureColumnInfo[0];
    }

    @Override
    public ResultCursor execute(Query query) throws Exception
    {
        return execute(query, null, 0);
    }

    /**
     * The rows of the table in the query's FROM clause; the other clauses are applied by the
     * caller.
     */
    @Override
    public ResultCursor execute(Query query, ExecutionContext context, int fetchSize) throws Exception
    {
        String table = query.getStatement().getSelect().getTableReference().getName();
        Column[] columns = getColumns(CATALOG_NAME, SCHEMA_NAME, table);
        VectorRowSet rows = new VectorRowSet(columns);
        PermissionTable[] names;
        DatabaseDriver[] list;
        synchronized (databases)
        {
            names = databases.toArray(new PermissionTable[databases.size()]);
            list = drivers.toArray(new DatabaseDriver[drivers.size()]);
        }
        for (int i = 0; i < names.length; i++)
        {
            if (table.equalsIgnoreCase("SCHEMATA"))
            {
                Hashtable<String, Object> row = new Hashtable<String, Object>();
                row.put("CATALOG_NAME", CATALOG_NAME);
                row.put("SCHEMA_NAME", names[i].name);
                row.put("DEFAULT_CHARACTER_SET_NAME", ServerProduct.CHARSET);
                row.put("DEFAULT_COLLATION_NAME", SchemaDefinitions.UTF8_COLLATION_NAME);
                rows.addRow(toRow(columns, row));
            }
            else if (table.equalsIgnoreCase("TABLES") || table.equalsIgnoreCase("VIEWS"))
            {
                boolean views = table.equalsIgnoreCase("VIEWS");
                if (!views)
                    addTables(rows, columns, names[i].name, list[i].listProcedures(null, null), "BASE TABLE");
                addTables(rows, columns, names[i].name, list[i].listProcedureColumns(null, null), "VIEW");
            }
            else if (table.equalsIgnoreCase("COLUMNS"))
            {
                addColumns(rows, columns, names[i].name, list[i], list[i].listProcedures(null, null));
                addColumns(rows, columns, names[i].name, list[i], list[i].listProcedureColumns(null, null));
            }
        }
        return rows;
    }

    private static void addTables(VectorRowSet rows, Column[] columns, String database, RowSet[] tables, String type)
    {
        if (tables == null)
            return;
        for (int i = 0; i < tables.length; i++)
        {
            Hashtable<String, Object> row = new Hashtable<String, Object>();
            row.put("TABLE_CATALOG", CATALOG_NAME);
            row.put("TABLE_SCHEMA", database);
            row.put("TABLE_NAME", tables[i].getName());
            row.put("TABLE_TYPE", type);
            rows.addRow(toRow(columns, row));
        }
    }

    private static void addColumns(VectorRowSet rows, Column[] columns, String database, DatabaseDriver driver, RowSet[] tables) throws Exception
    {
        if (tables == null)
            return;
        for (int i = 0; i < tables.length; i++)
        {
            Column[] tableColumns = driver.listTables(null, null, tables[i].getName());
            if (tableColumns == null)
                continue;
            for (int j = 0; j < tableColumns.length; j++)
            {
                Column column = tableColumns[j];
                Hashtable<String, Object> row = new Hashtable<String, Object>();
                row.put("TABLE_CATALOG", CATALOG_NAME);
                row.put("TABLE_SCHEMA", database);
                row.put("TABLE_NAME", tables[i].getName());
                row.put("COLUMN_NAME", column.getName());
                row.put("ORDINAL_POSITION", String.valueOf(j + 1));
                row.put("IS_NULLABLE", column.isNullable() ? "YES" : "NO");
                row.put("DATA_TYPE", MysqlTypes.typeName(column.getType(), 0, Boolean.FALSE));
                row.put("COLUMN_TYPE", MysqlTypes.typeName(column.getType(), column.getSize(), Boolean.TRUE));
                row.put("CHARACTER_MAXIMUM_LENGTH", String.valueOf(column.getSize()));
                row.put("COLUMN_KEY", column.isKey() ? "PRI" : "");
                row.put("EXTRA", column.isAutoIncrement() ? "auto_increment" : "");
                rows.addRow(toRow(columns, row));
            }
        }
    }

    /** The row's values in the order of the columns; a column the row has no value for is null. */
    private static Vector toRow(Column[] columns, Hashtable<String, Object> values)
    {
        Vector row = new Vector();
        for (int i = 0; i < columns.length; i++)
            row.add(values.get(columns[i].getName()));
        return row;
    }

    /** The java.sql.Types type of a MySQL column type code. */
    private static int toSqlType(int mysqlType)
    {
        switch (mysqlType)
        {
            case MysqlTypes.TINY: return Types.TINYINT;
            case MysqlTypes.SHORT: return Types.SMALLINT;
            case MysqlTypes.LONG:
            case MysqlTypes.INT24: return Types.INTEGER;
            case MysqlTypes.LONGLONG: return Types.BIGINT;
            case MysqlTypes.FLOAT: return Types.REAL;
            case MysqlTypes.DOUBLE: return Types.DOUBLE;
            case MysqlTypes.DECIMAL:
            case MysqlTypes.NEWDECIMAL: return Types.DECIMAL;
            case MysqlTypes.DATE: return Types.DATE;
            case MysqlTypes.TIME: return Types.TIME;
            case MysqlTypes.TIMESTAMP:
            case MysqlTypes.DATETIME: return Types.TIMESTAMP;
            case MysqlTypes.BIT: return Types.BIT;
            default: return Types.VARCHAR;
        }
    }

    @Override
    public void open() throws Exception
    {
    }

    @Override
    public void reset() throws Exception
    {
    }

    @Override
    public void cancel() throws Exception
    {
    }

    @Override
    public ConnectionProperties getInner() throws Exception
    {
        return null;
    }

    @Override
    public void setParent(EventSink2 parent)
    {
        this.parent = parent;
    }

    @Override
    public EventSink2 getParent()
    {
        return parent;
    }
}
