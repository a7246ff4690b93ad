package LanneTro;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

/**
 *  Binds result values to the columns of a table.
 */
public class ResultSetParameters
{
    public ResultSetParameters(ReservedNames driver, SqlIdentifier from)
        throws Exception
    {
        this.truncate = driver.getSettings().autoTruncateStrings;
        // Invalid dates are replaced if either the driver setting or the global config flag asks
        // for it.
        replaceInvalidDates = (driver.getSettings().replaceInvalidDatesWithNull ||  ClassCache.instance.isEnabled(ConfigKey.ReplicationReplaceInvalidDatesWithNull));
        this.session = driver;
        this.table = from;
        this.truncationWarned = new Hashtable<String, Integer>();
        // Columns are loaded once here; bindValues maps result columns onto this list.
        this.loadColumns();
    } // end ResultSetParameters()

    /**
     *  Loads the column information of the table.
     */
    private void loadColumns()
        throws Exception
    {
        boolean txn = false;
        String sql;

        this.columns = new ArrayList<ColumnInfo>();
        this.parameters = new ArrayList<TypedValue>();

        if (this.table == null)
        {
            // With no table given, the session's change set is used.
            this.table = this.session.getChangeSet();
        }

        if (this.session != null && this.table != null)
        {
            ResultSet rs = null;

            try
            {
                txn = this.session.getDriver().isTransactionActive();

                // An active transaction is paused during the metadata query and resumed in
                // finally.
                if ( txn )
                    this.session.getDriver().pauseTransaction();

                // "WHERE 0=1" returns no rows and only column metadata.
                sql = "SELECT * FROM " + this.session.getDriver().formatTableName(this.table) + " WHERE 0=1";

                rs = this.session.query(sql, 2, null, 4);

                int parameterCount = rs.getMetaData().getColumnCount();
                ResultSetMetaData metaData = null;
                String name;
                int size;
                int type;
                String typeName;

                metaData = rs.getMetaData();

                for (int x = 0; x < parameterCount; x++)
                {
                    // JDBC metadata indexes start at 1, so x + 1 is used.
                    name = metaData.getColumnName( x + 1 );
                    typeName = metaData.getColumnTypeName( x + 1 );
                    size = metaData.getColumnDisplaySize( x + 1 );
                    type = metaData.getColumnType( x  + 1 );

                    ColumnInfo column = new ColumnInfo( name, type, size, null );
                    column.setTypeName(typeName);
                    this.columns.add( column );
                }
            }
            finally
            {
                if ( rs != null ) rs.close();

                // Errors while resuming are swallowed so they don't hide an earlier failure.
                if ( txn )
                {
                    try
                    {
                        this.session.getDriver().resumeTransaction();
                    }
                    catch (Exception ex) {}
                }
            }
        }
    } // end loadColumns()


    /**
     * Gets the list of parameters for this insert.
     */
    public ArrayList<TypedValue> getParameters ()
    {
        return this.parameters;
    } // end getParameters()

    public ColumnInfo getColumn(int index)
    {
        return this.columns.get(index);
    } // end getColumn()

    /**
     *  Finds a column by name, ignoring case.
     */
    public ColumnInfo findColumn(String name)
    {
        ColumnInfo match = null;

        if ( this.columns != null )
        {
            Iterator iter = this.columns.iterator();
            ColumnInfo cinfo = null;

            while ( iter.hasNext() )
            {
                cinfo = (ColumnInfo)iter.next();

                // Names are compared case-insensitively; name must not be null.
                if ( name.toLowerCase().equals(cinfo.getName().toLowerCase()) )
                {
                    match = cinfo;

                    break;
                }
            }
        }

        return match;
    } // end findColumn()

    public int getColumnCount()
    {
        return this.columns.size();
    } // end getColumnCount()

    public void bind(QueryResult qtr)
        throws Exception {
        bindValues(qtr, null);
    } // end bind()

    public void bindResultSet(ResultSet rs)
        throws Exception {
        bindValues(null, rs);
    } // end bindResultSet()

    /**
     *  Binds the values of the current row to the parameters.
     */
    private void bindValues(QueryResult qtr, ResultSet rs)
            throws Exception {
        int type;
        Object ob;
        final int stringColumnType = Types.VARCHAR;

        this.log = new StringBuilder();

        // Without a source, the log is reset but the previous parameters are kept.
        if (qtr == null && rs == null) { return; }

        this.parameters.clear();

        int resultCount = qtr != null ? ResultSetUtil.getColumnCount(qtr) : getColumnCount4(rs);
        // The map is built from the first bound source and reused for every later row, so all
        // later rows must have the same column layout.
        if (this.columnMap == null) {
            // The column map for the data tables hasn't been computed.
            this.columnMap = new int [resultCount];
            Arrays.fill(this.columnMap, -1);

            int dataColumnIndex = 0;

            for (ColumnInfo ci : this.columns) {
                // Result columns whose name matches no table column keep index -1 here.
                for (int i = 0 ; i < resultCount ; i++) {
                    String resultSetColumnName = (qtr == null) ? getColumnName4(rs, i+1) :
                        (qtr.getColumns())[i].getName();

                    if (ci.getName().toLowerCase().equals(
                        resultSetColumnName.toLowerCase())) {
                        // Found the column as expected.
                        this.columnMap[i] = dataColumnIndex;
                        break;
                    }
                }
                dataColumnIndex++;
            }

            // Each of them gets a column of its own after the table's, so its value keeps its place
            // and no table column's value is overwritten.
            for (int i = 0 ; i < resultCount ; i++) {
                if (this.columnMap[i] < 0) {
                    this.columnMap[i] = this.columns.size();
                    this.columns.add(new ColumnInfo((qtr == null) ? getColumnName4(rs, i+1) : (qtr.getColumns())[i].getName(),
                        (qtr == null) ? getColumnType2(rs, i+1) : (qtr.getColumns())[i].getType(), Integer.MAX_VALUE, null));
                }
            }
        }

        Dialect2 driver = this.session.getDriver().getDialect();

        Object valueHolder = null;
        Context3 datetime;

        // Loop through the mapped columns.
        for (int i = 0; i < this.columnMap.length; i++)
        {
            // Get the data table column.
            ColumnInfo column = this.columns.get(
                this.columnMap[i]);
            type = column.getType();

            // Stops if a later source has fewer columns than the cached map.
            if (i >= resultCount) { break; }

            valueHolder = "";

            if (qtr != null) {
                try {
                    ob = qtr.getObject(i);

                    // Context3 date values are converted to JDBC Timestamps before dialect
                    // conversion.
                    if (ob instanceof Context3) {
                        datetime = (Context3) ob;
                        ob = new Timestamp(datetime.getDate().getTime());
                    }

                    // Prepare the values for the dialect.
                    valueHolder = driver.convertValue(ob, type);
                } catch (Exception ex) {
                    String errFmt = "The value [{0}] for column [{1}] is not suitable for type: [{2}].";
                    session.log(
                            FunctionUtil.formatMessage(errFmt,
                                    new String[]{
                                            (String) qtr.getValueAs(i, stringColumnType),
                                            column.getName(),
                                            qtr.getColumns()[i].getTypeName()
                                    }),
                                    1);
                    // A value that fails conversion is logged and bound as null, and the row
                    // continues.
                    valueHolder = null;
                }
            }

            // ResultSet values skip dialect conversion and are used as returned.
            Object singleVal = truncateIfNeeded( column, qtr != null ?
                valueHolder :
                getObject( rs, i+1 ) );

            column.setValue( singleVal );

            this.parameters.add( new TypedValue(type, singleVal) );

            if ( this.log.length() > 0)
                this.log.append( ", " );

            this.log.append(
                Messages.format(
                    "[Parameter Column:{0}, DataType:{1}, Value:{2}]",
                    column.getName(),
                    column.getType(),
                    singleVal ) );
        }
    } // end bindValues()

    public String getLog () { return this.log.toString(); }

    /**
     *  Truncates string values that exceed the column size when required and
     *  warns once per column.
     */
  private Object truncateIfNeeded (ColumnInfo column, Object value) {
    // Only string types are checked, and only when the dialect enforces column sizes.
    if ( isStringType(column.getType())  && value != null && session.getDriver().getDialect().enforcesColumnSize() && value.toString().length() > column.getSize()) {
      // When truncation is off, the value is kept whole and only the warning is logged.
      value = this.truncate ? value.toString().substring(0, column.getSize()) : value;

      // Warns once per column name for the life of this object.
      if (!truncationWarned.containsKey(column.getName())) {
        this.session.log("Warning: The size of data for the column '" +
                column.getName() + "' with size '" + value.toString().length() +
                "' is too large for this column and " +
                (truncate ? "is" : "may be") + " truncated.'", 3);
        truncationWarned.put(column.getName(), value.toString().length());
      }
    }
    return value;
  }

    private boolean isStringType (int columnType) {
        // These are the JDBC type codes NVARCHAR, VARCHAR, LONGNVARCHAR, LONGVARCHAR and NCHAR.
        return columnType == -9 || columnType == 12 || columnType == -16 ||
                columnType == -1 || columnType == -15;
    }

    // ///////////////////////////////////////////
    //  Encapsulated method calls
    // ///////////////////////////////////////////
    public static ResultSet query(
            Connection conn,
            String sql)
            throws SQLException {
        return conn.
                prepareStatement(sql).
                executeQuery();
    } // end query()

    public static boolean next(ResultSet rs)
            throws SQLException {
        return rs.next();
    } // end next()

    public Object[] getValues() {
        return getValues(-1);
    } // end getValues()

    /**
     *  Returns the column values. If the parameter is -1 all values are
     *  returned, otherwise it gives the size of the returned array and the
     *  number of values copied into it.
     * @return Object[]
     */
    public Object[] getValues(int cnt) {
        Object arr[] = null;
        int i = 0;

        if ( this.columns == null )
            return arr;

        // With cnt larger than the column count, the extra slots stay null.
        arr = new Object[cnt == -1 ? this.columns.size() : cnt];

        // Before any bind, values follow column order; after a bind, they follow result-column
        // order through columnMap.
        if ( this.columnMap == null ) {
            Iterator iter = this.columns.iterator();

            while (iter.hasNext()) {
                ColumnInfo col = (ColumnInfo) iter.next();
                arr[i++] = col.getValue();

                if ( cnt != -1 && i >= cnt )
                    break;
            }
        } else {
            arr = new Object[cnt == -1 ? this.columnMap.length : cnt];

            for ( int ptr : columnMap ) {
                if ( cnt != -1 && i >= cnt )
                    break;

                ColumnInfo col = this.columns.get(ptr);
                arr[i++] = col.getValue();
            }
        }

        return arr;
    } // end getValues()

    // //////////////////////////////////////////////////
    //  Encapsulated method calls
    // //////////////////////////////////////////////////
    public static Object getObject(ResultSet rs, int inx)
            throws SQLException {
        return rs.getObject(inx);
    } // end getObject()

    public static String getColumnName4(ResultSet rs, int inx)
            throws SQLException {
        return rs.getMetaData().
                getColumnName(inx);
    } // end getColumnName()

    public static int getColumnCount4(ResultSet rs)
            throws SQLException {
        return rs.getMetaData().
                getColumnCount();
    } // end getColumnCount()

    public static int getColumnType2(ResultSet rs, int inx)
            throws SQLException {
        return rs.getMetaData().
                getColumnType(inx);
    } // end getColumnType()

    public static int getColumnDisplaySize2(ResultSet rs, int inx)
            throws SQLException {
        return rs.getMetaData().
                getColumnDisplaySize(inx);
    } // end getColumnDisplaySize()

    /**
     *  Describes a column and holds its current value.
     */
    public static class ColumnInfo {
        public String getTypeName() {
            return typeName;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Gets column name.
         *
         * @return String.
         */
        public String getName() {
            return this.name;
        } // end getName()

        /**
         * Sets a new value for the column name.
         *
         * @param name String.
         */
        public void setName(String name) {
            this.name = name;
        } // end setName()

        /**
         * Gets column data type.
         *
         * @return int.
         */
        public int getType() {
            return this.type;
        } // end getType()

        /**
         * Sets a new value for the column data type.
         *
         * @param type int
         */
        public void setType(int type) {
            this.type = type;
        } // end setType()

        /**
         * Gets the column size.
         *
         * @return int.
         */
        public int getSize() {
            return this.size;
        } // end getSize()

        /**
         * Sets a new value for the column value size property.
         *
         * @param size int.
         */
        public void setSize(int size) {
            this.size = size;
        } // end setSize()

        /**
         * Returns the column value.
         *
         * @return Object.
         */
        public Object getValue() {
            return this.value;
        } // end getValue()

        /**
         * Sets the column value property.
         *
         * @param value Object
         */
        public void setValue(Object value) {
            this.value = value;
        } // end setValue()

        /**
         * Initializes member variables.
         *
         * @param name String
         * @param type int
         * @param size int
         * @param value Object.
         */
        public ColumnInfo(
                String name,
                int type,
                int size,
                Object value) {
            super();

            this.name = name;
            this.type = type;
            this.size = size;
            this.value = value;
        }

        private String typeName;
        private String name;
        private int size;
        private int type;
        private Object value;
    } // end class ColumnInfo

    private boolean truncate;
    private boolean replaceInvalidDates;

    /**
     * List of columns
     */
    private ArrayList<ColumnInfo> columns;

    private ReservedNames session;

    /**
     * The list of prepared statement binding parameters.
     */
    private ArrayList<TypedValue> parameters;


    /**
     * The table being processed.
     */
    private SqlIdentifier table;

    private Hashtable<String, Integer> truncationWarned = null;

    /**
     * Maps the result table columns to the data table columns. The values are INDEXES into the {@link #columns} list.
     */
    private int[] columnMap;

    private StringBuilder log;
}
