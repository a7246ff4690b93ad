/*
 * Holds a named table of columns plus its rows, which are either MetadataRow objects kept in a
 * Vector or rows read one at a time from a QueryResult. Each column supplies a name and a data
 * type. In a held row, the name is the property key and the type drives formatting. getString
 * sends row index -1 to the stream's current row and any other index to the held rows. Streaming
 * means rows is null while a reader is set, so only the QueryResult constructor produces it.
 * Callers step the stream with hasMore before reading, and close releases the reader and clears
 * every reference.
 */
package LanneTro;

import java.util.Vector;

/**
 * A named table of columns whose rows are either held in memory or read from a stream.
 */
class ColumnarResultSet {

    /**
     * Indexed by column position; setValue and getRowValue use each entry's name as the row
     * property key, and the string getters use its data type for formatting.
     */
    private ChannelHandler[] columns;
    /**
     * Elements are MetadataRow objects; a null value here is what marks streaming mode, and close
     * also leaves it null.
     */
    private Vector            rows;
    /**
     * Only stored and reported; every constructor starts it false and only setCached changes it.
     */
    private boolean             cached;
    private String              name;
    private QueryResult streamReader;




    /**
     * Creates a result set holding a single row.
     * @param name The table name
     * @param columns The table columns
     * @param row The row
     */
    public ColumnarResultSet(String name, ChannelHandler[] columns, MetadataRow row)
    {
        this.name = name;
        this.columns = columns;
        this.rows = new java.util.Vector();
        this.rows.add(row);
        this.cached = false;
    }



    public ColumnarResultSet(String name, ChannelHandler[] columns, Vector rows)
    {
        this.name = name;
        this.columns = columns;
        // The given Vector is stored directly, so the caller and getRows share the same list.
        this.rows = rows;
        this.cached = false;
    }

    public ColumnarResultSet(String name, ChannelHandler[] columns, QueryResult streamReader)
    {
        this.name = name;
        this.columns = columns;
        // A null reader here leaves the set neither streaming nor holding rows, and getRowCount
        // then returns 0.
        this.rows = null;
        this.streamReader = streamReader;
        this.cached = false;
    }

    /**
     * Creates a result set with no rows.
     */

    public ColumnarResultSet(String name, ChannelHandler[] columns)
    {
        this.name = name;
        this.columns = columns;
        this.rows = new java.util.Vector();
        this.cached = false;
    }


    public QueryResult getStreamReader() {
       return streamReader;
    }


    public void close()
    {
        if (this.streamReader != null) {
            try
            {
                // A failure while closing the reader is ignored, so close always goes on to clear
                // the fields.
                this.streamReader.close();
            } catch (Exception ignore) {}
        }
        // After this, isStreaming is false and getRowCount returns 0, but anything that reads
        // columns can no longer be used.
        this.columns = null;
        this.rows = null;
        this.streamReader = null;
    }



    /**
     * Whether the rows are read from a stream.
     */
    public boolean isStreaming() {
        return (this.rows == null && this.streamReader != null);
    }

    /**
     * Each call moves the reader forward one row, so it is both the test and the step;
     * getString(-1, c) reads the row last reached. Any exception counts as the end, and held rows
     * always give false.
     */
    public boolean hasMore() {
        if (this.isStreaming()) {
            try
            {
                return this.streamReader.next();
            } catch (Exception error) {
                return false;
            }
        }
        return false;
    }

    /**
     * The table name.
     */
    public String getName() {
        return this.name;
    }



    /**
     * Whether the table is marked as cached.
     */
    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean c) {
        this.cached = c;
    }

    /**
     * The number of columns.
     */
    public int getColumnCount()
    {
        return columns.length;
    }

    /**
     * The number of rows.
     */
    public int getRowCount()
    {
        if (rows == null) return 0;
        return rows.size();
    }

    /**
     * The rows.
     */
    public Vector getRows()
    {
        return rows;
    }

    public Object setValue(int rowIndex, int columnIndex, String value)
            throws DbException
    {
        // The check lets -1 through.
        if ((rowIndex < -1) || (rowIndex >= getRowCount()))
            throw new DbException(3,
                    Messages.format("The index '{0}' is out of range.", Integer.valueOf(rowIndex)));

        MetadataRow  row = (MetadataRow)(rows.get(rowIndex));
        try
        {
            // The value is stored as a property keyed by the column's name; a FunctionException is
            // dropped and the method still returns null.
            row.addProperty(columns[columnIndex].getName(), value);
        }
        catch (FunctionException error)
        {

        }

        return null;
    }

    /**
     * Gets a column by index.
     */
    public ChannelHandler getColumn(int index ) throws DbException
    {
        // Valid indexes run from 0 to getColumnCount() - 1.
        if ((index <= -1) || (index >= getColumnCount()))
            throw new DbException(3,
                    Messages.format("The index '{0}' is out of range.", Integer.valueOf(index)));

        return columns[index];
    }

    public String getString(int rowIndex, int columnIndex) throws DbException {
        // -1 is the marker for the stream's current row rather than a held row index.
        if (rowIndex == -1) {
           return getStreamValue(columnIndex);
        } else {
           return getRowValue(rowIndex, columnIndex, true);
        }
    }


    private String getStreamValue(int columnIndex) throws DbException {
        if (!isStreaming()) {
            throw new DbException(3, Messages.format("The stream mode is expected."));
        }
        if ((columnIndex < -1) || (columnIndex >= getColumnCount())) {
            throw new DbException(3, Messages.format("The index '{0}' is out of range.", Integer.valueOf(columnIndex)));
        }


        try {
            ChannelHandler column = columns[columnIndex];
            int dataType = column.getDataType();

            // Types 7, 10, 11 and 12 are read as objects and passed to formatDateValue; every
            // other type goes through the string path in the default branch.
            switch (dataType) {

                case 7 :
                {
                    Object objValue = readStreamObject(streamReader, columnIndex);
                    return formatDateValue(dataType, objValue);
                }

                case 10 :
                {
                    Object objValue = readStreamObject(streamReader, columnIndex);
                    return formatDateValue(dataType, objValue);
                }

                case 11 :
                {
                    Object objValue = readStreamObject(streamReader, columnIndex);
                    return formatDateValue(dataType, objValue);
                }

                case 12 :
                {
                    Object objValue = readStreamObject(streamReader, columnIndex);
                    return formatDateValue(dataType, objValue);
                }

                default:
                {
                    String streamValue = null;
                    try {
                        streamValue = readStreamString(streamReader, columnIndex);
                    } catch (Exception e) {
                        Object objValue = readStreamObject(streamReader, columnIndex);
                        streamValue = valueOrDefault(objValue, null);
                    }
                    return TypeNode.formatValue(column.getDataType(), streamValue);
                }
            }


        } catch (Exception e) {
            // Any read or formatting error becomes a null result. Bad index or mode errors were
            // already thrown above this try.
            return null;
        }
    }



    /**
     * getString always passes true; with false, the raw property string is returned without
     * TypeNode formatting.
     */
    private String getRowValue(int rowIndex, int columnIndex, boolean formatDateTime) throws DbException {
        if ((rowIndex < -1) || (rowIndex >= getRowCount())) {
            throw new DbException(3, Messages.format("The index '{0}' is out of range.", Integer.valueOf(rowIndex)));
        }
        if ((columnIndex < -1) || (columnIndex >= getColumnCount())) {
            throw new DbException(3, Messages.format("The index '{0}' is out of range.", Integer.valueOf(columnIndex)));
        }


        MetadataRow row = (MetadataRow)(rows.get(rowIndex));
        ChannelHandler column = columns[columnIndex];

        // A null row element or column entry gives null instead of an exception.
        if (row == null || column == null)
            return null;

        try {
            String objValue = row.getStringProperty(column.getName());
            if (!formatDateTime) {
                return objValue;
            } else {
                return TypeNode.formatValue(column.getDataType(), objValue);
            }
        } catch (FunctionException error) {
            return null;
        }
    }



    /**
     * Both read helpers pass the reader's exceptions straight to the caller, and getStreamValue
     * decides how to handle them.
     */
    private static Object readStreamObject(QueryResult reader, int column) throws Exception {
        try {
            return reader.getObject(column);
        } catch (FunctionException error) {
            throw error;
        }
    }

    private static String readStreamString(QueryResult reader, int column) throws Exception {
        try {
            // The cast throws if the reader returns a non-String, which sends the default branch
            // to its getObject fallback.
            return (String) (reader.getValue(column, 12));
        } catch (FunctionException error) {
            throw error;
        }
    }

    /**
     * Accepts a Context3 or any java.util.Date, including its subclasses, and wraps a Date in a
     * Context3; other types give null. Example: type 10 with a Date uses "yyyy-MM-dd", while type
     * 7 uses "yyyy-MM-dd HH:mm:ss".
     */
    private static String formatDateValue(int dataType, Object objValue) {
        if (objValue == null) return null;
        Context3 value = null;
        if (objValue instanceof Context3) {
             value = (Context3)objValue;
        } else if (objValue instanceof java.util.Date) {
            value = new Context3((java.util.Date)objValue);
        } else {
            return null;
        }

        switch (dataType) {
            case 10:
                return TypeConverter.DEFAULT.format(value, "yyyy-MM-dd");
            default:
                return TypeConverter.DEFAULT.format(value, "yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * getStreamValue passes null as the default, so a null object stays null.
     */
    private static String valueOrDefault(Object streamValue, String s) {
        if (streamValue == null) {
            return s;
        } else {
            return streamValue.toString();
        }
    }


}
