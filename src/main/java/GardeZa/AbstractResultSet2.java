/*
 * Provides a JDBC-style result set over a ResultCursor row source, with pending column updates
 * kept in a RowUpdater. Most typed getters go through readValue. readValue checks a 1-based index,
 * reads from the updater's current values when it has a current row and otherwise from the row
 * source, then converts by SQL type and records wasNull. Update methods go through writeValue,
 * which takes a zero-based index, derives a type for plain objects, turns dates into DateValue2
 * and stores the value in the updater; updateRow and refreshRow then pass the statement's row key
 * to the updater after checkUpdatable. Name-based methods resolve through findColumn's lowercase
 * index, which initialize builds from the constructor, and every cursor move clears pending values
 * through syncCursor.
 */
package GardeZa;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * Base result set that reads its rows from a row source and keeps
 * pending column updates in a row updater.
 */
public abstract class AbstractResultSet2 {

    /**
     * Set by each readValue call and reported by wasNull(), so it only describes the most recent
     * read; primitive getters return 0 or false for null, and this flag is the only way to tell a
     * real zero from a SQL NULL.
     */
    private boolean wasNull = false;
    /**
     * Number of columns reported by the row source when the index was built; readValue accepts
     * 1..columnCount, so with no columns every indexed read fails the range check.
     */
    private int columnCount = 0;
    /**
     * Row limit copied from the statement by setStatement; 0 or less means no limit in next(), and
     * initialize resets it to 0.
     */
    private int maxRows;
    /**
     * Only consulted by isClosed when there is no connection; close sets it even if closing the
     * row source fails.
     */
    private boolean closed = false;
    /**
     * Maps lowercase label (or name) to the zero-based column position; findColumn adds 1 to give
     * the JDBC index.
     */
    private Hashtable<String, Integer> columnIndexes = null;
    /**
     * Built lazily by getMetaData and cached; initialize clears it so it is rebuilt from the
     * current row source.
     */
    private ResultSetMetaData metaData;
    /**
     * Column descriptions cached by initialize; writeValue and checkUpdatable require it to be
     * non-null and use it for bounds and read-only checks.
     */
    private Column[] columns;
    /**
     * Holds the current row position and the pending values written by the update methods; it is
     * replaced on every initialize.
     */
    private RowUpdater cursor;

    protected AbstractJdbcStatement statement;
    protected ResultCursor rowSource;
    protected BaseConnection connection;

    /**
     * Creates a result set over the given row source.
     */
    public AbstractResultSet2(ResultCursor rowSource, BaseConnection connection) throws SQLException {
        this.rowSource = rowSource;
        this.connection = connection;
        // Runs after both fields are assigned, because initialize reads rowSource and builds the
        // updater from getDataConnection, which needs the connection.
        initialize();
    }

    /**
     * Resets all derived state for the current row source: clears cached metadata, drops any
     * maxRows limit, rebuilds the name index, creates a fresh updater and caches the column array.
     */
    public void initialize() throws SQLException {
        metaData = null;
        maxRows = 0;
        // The index has to exist before any name-based getter; buildColumnIndex also fixes
        // columnCount, which readValue uses for its range check.
        buildColumnIndex();
        cursor = new RowUpdater(getDataConnection(), rowSource);
        try {
            // A second call to getRows; the same array is used here for writeValue's bounds and
            // read-only checks, while buildColumnIndex kept only the count and names.
            columns = rowSource.getRows();
        } catch (Exception ex) {
            throw new GeneralSqlException(ErrorUtil.describe(ex));
        }
    }

    /**
     * Converts the 1-based row to zero-based for both the row source and the updater. If moveTo
     * reports no such row, false is returned and the updater keeps its old position; otherwise the
     * updater is moved and pending values are cleared.
     */
    public boolean absolute(int row) throws SQLException {
        try {
            boolean exist = rowSource.moveTo(row - 1);
            if (!exist) {
                return false;
            }
            cursor.setRow(row - 1);
            syncCursor();
            return true;
        } catch (Exception ex) {
            throw new GeneralSqlException(ErrorUtil.describe(ex));
        }
    }

    public void afterLast() throws SQLException {
    }

    public void beforeFirst() throws SQLException {
    }

    public void cancelRowUpdates() throws SQLException {
        // not implemented yet
    }

    public void clearWarnings() throws SQLException {
        // Warnings are not yet generated
    }

    /**
     * The finally block resets the updater and marks the set closed even when rowSource.close()
     * throws; the failure is still rethrown as a GeneralSqlException.
     */
    public void close() throws SQLException {
        try {
            rowSource.close();
        } catch (Exception ex) {
            throw new GeneralSqlException(ErrorUtil.describe(ex));
        } finally {
            cursor.reset();
            closed = true;
        }
    }

    public void deleteRow() throws SQLException {
        // not implemented yet
    }

    /**
     * Lookup is case-insensitive because both the stored keys and the argument are lowercased. For
     * example, with labels "ID" and "Name", findColumn("NAME") finds the stored 1 and returns 2.
     * An unknown name becomes -1, fails the range test and raises the invalid-name error. When no
     * index exists, -1 is returned without raising.
     */
    public int findColumn(String columnName) throws SQLException {
        Integer index;

        if (columnIndexes == null) {
            return -1;
        }

        index = columnIndexes.get(columnName.toLowerCase());

        if (index == null) {
            index = -1;
        } else {
            index = index + 1;
        }

        // The upper bound also guards against an index map that holds more entries than
        // columnCount allows.
        if ((index > 0) && (index <= columnCount)) {
            return index;
        }

        throw new GeneralSqlException(ErrorFactory2.create("Invalid column name '{0}'.", columnName));
    }

    public boolean first() throws SQLException {
        return false;
    }

    public Array getArray(int i) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getArray(int i) is not supported."));
    }

    public Array getArray(String colName) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getArray(String colName) is not supported."));
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        // Accepts a value the source already gives as an InputStream or a Clob; any other value,
        // including SQL NULL, raises the unsupported error instead of returning null.
        Object value = readValue(columnIndex, Types.LONGVARCHAR);
        if (value instanceof InputStream) {
            return (InputStream) value;
        }
        if (value instanceof Clob) {
            return ((Clob) value).getAsciiStream();
        }
        throw new GeneralSqlException(ErrorFactory2.create("getAsciiStream(int columnIndex) is not supported."));
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // Scale comes from the metadata for any non-negative index; a negative index keeps 255 and
        // then fails the range check in readValue.
        int scale = 255;
        if (columnIndex > -1) {
            scale = getMetaData().getScale(columnIndex);
        }
        return getBigDecimal(columnIndex, scale);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // readValue does no DECIMAL conversion, so the source must give a BigDecimal; this cast
        // sits outside readValue's try block, so a mismatch surfaces as a ClassCastException
        // rather than a GeneralSqlException.
        BigDecimal decimal = (BigDecimal) readValue(columnIndex, Types.DECIMAL);
        if (decimal == null) {
            return null;
        }
        // Rounds half to even. For example, 2.345 at scale 2 becomes 2.34 and 2.355 becomes 2.36;
        // a larger scale pads with zeros.
        return decimal.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // Only a value that is already an InputStream is returned; byte arrays and SQL NULL both
        // raise the unsupported error.
        Object value = readValue(columnIndex, Types.LONGVARBINARY);
        if (value instanceof InputStream) {
            return (InputStream) value;
        }
        throw new GeneralSqlException(ErrorFactory2.create("getBinaryStream(int columnIndex) is not supported."));
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        Object value = readValue(columnIndex, Types.BLOB);
        if (value == null) {
            return null;
        }
        // The raw value must be a byte[] for this cast; the array is wrapped in a serial Blob.
        return new javax.sql.rowset.serial.SerialBlob((byte[]) value);
    }

    public Blob getBlob(String columnName) throws SQLException {
        // Reads through readValue directly instead of delegating to getBlob(int), with the same
        // null and cast handling.
        Object value = readValue(findColumn(columnName), Types.BLOB);
        if (value == null) {
            return null;
        }
        return new javax.sql.rowset.serial.SerialBlob((byte[]) value);
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        // SQL NULL reads as false with wasNull set; a non-null value that is not a Boolean fails
        // the cast.
        Object value = readValue(columnIndex, Types.BOOLEAN);
        if (value == null) {
            return false;
        }
        return (Boolean) value;
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(int columnIndex) throws SQLException {
        // Each primitive getter casts to its exact wrapper type, so an Integer value here throws
        // ClassCastException outside readValue's error wrapping; SQL NULL gives 0.
        Object value = readValue(columnIndex, Types.TINYINT);
        if (value == null) {
            return 0;
        }
        return (Byte) value;
    }

    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        Object value = readValue(columnIndex, Types.BINARY);
        if (value == null) {
            return null;
        }
        // toBytes also maps an empty string to null and turns any other non-array value into bytes
        // through ByteUtil.
        return toBytes(value);
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // Accepts a Reader or a Clob; a plain String value, or SQL NULL, raises the unsupported
        // error.
        Object value = readValue(columnIndex, Types.LONGVARCHAR);
        if (value instanceof Reader) {
            return (Reader) value;
        }
        if (value instanceof Clob) {
            return ((Clob) value).getCharacterStream();
        }
        throw new GeneralSqlException(ErrorFactory2.create("getCharacterStream(int columnIndex) is not supported."));
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(findColumn(columnName));
    }

    public Clob getClob(int columnIndex) throws SQLException {
        // readValue does no conversion for CLOB, so the cast needs the source to give a Clob or
        // null.
        return (Clob) readValue(columnIndex, Types.CLOB);
    }

    public Clob getClob(String columnName) throws SQLException {
        return getClob(findColumn(columnName));
    }

    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public String getCursorName() throws SQLException {
        throw new GeneralSqlException("getCursorName() is not supported.");
    }

    public Date getDate(int columnIndex) throws SQLException {
        // readValue has already converted the value with toDate, so the cast holds; a fresh
        // java.sql.Date with the same milliseconds is returned.
        java.util.Date value = (java.util.Date) readValue(columnIndex, Types.DATE);
        if (value == null) {
            return null;
        }
        return new Date(value.getTime());
    }

    public Date getDate(int columnIndex, Calendar calendar) throws SQLException {
        java.util.Date value = (java.util.Date) readValue(columnIndex, Types.DATE);
        if (value == null) {
            return null;
        }
        // The caller's Calendar is set to the value as a side effect; the result carries the same
        // millisecond value as the stored date.
        calendar.setTime(value);
        return new Date(calendar.getTime().getTime());
    }

    public Date getDate(String columnName, Calendar calendar) throws SQLException {
        return getDate(findColumn(columnName), calendar);
    }

    public Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    public double getDouble(int columnIndex) throws SQLException {
        Object value = readValue(columnIndex, Types.DOUBLE);
        if (value == null) {
            return 0;
        }
        return (Double) value;
    }

    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    public int getFetchDirection() throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getFetchDirection() is not supported."));
    }

    public int getFetchSize() throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getFetchSize() is not supported."));
    }

    public float getFloat(int columnIndex) throws SQLException {
        Object value = readValue(columnIndex, Types.FLOAT);
        if (value == null) {
            return 0;
        }
        return (Float) value;
    }

    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getInt(int columnIndex) throws SQLException {
        // The getters for int, short, float and double all work this way: exact wrapper cast, 0
        // for SQL NULL, with wasNull telling the two apart.
        Object value = readValue(columnIndex, Types.INTEGER);
        if (value == null) {
            return 0;
        }
        return (Integer) value;
    }

    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public long getLong(int columnIndex) throws SQLException {
        // Unlike the other primitive getters, this one accepts any numeric type instead of
        // requiring one wrapper class.
        Object value = readValue(columnIndex, Types.BIGINT);
        if (value == null) {
            return 0;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        // longValue keeps only the low 64 bits, so 2^64 + 5 reads as 5.
        if (value instanceof BigInteger) {
            return ((BigInteger) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // A non-null value of any other type reads as 0, and wasNull stays false.
        return 0;
    }

    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    /**
     * Built once and cached. The statement node is passed only when the row source is an
     * AbstractResultSet3; any other source gives null, and any failure is rethrown as a
     * GeneralSqlException.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        if (metaData == null) {
            try {
                AbstractFieldNode stmt = null;
                if (rowSource instanceof AbstractResultSet3) {
                    stmt = ((AbstractResultSet3) rowSource).getStatement();
                }
                metaData = connection.createClassFactory().createResultSetMetaData(
                        connection,
                        rowSource.getRows(),
                        stmt);
            } catch (Exception ex) {
                throw new GeneralSqlException(ErrorUtil.describe(ex));
            }
        }
        return metaData;
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        // readValue does no conversion for LONGNVARCHAR, so an NClob is streamed directly and
        // every other non-null value is read through its toString text.
        Object value = readValue(columnIndex, Types.LONGNVARCHAR);

        if (value == null) {
            return null;
        }
        if (value instanceof NClob) {
            return ((NClob) value).getCharacterStream();
        }

        return new StringReader(value.toString());
    }

    public Reader getNCharacterStream(String columnName) throws SQLException {
        return getNCharacterStream(findColumn(columnName));
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public NClob getNClob(String columnName) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public String getNString(int columnIndex) throws SQLException {
        // National-character reads share the VARCHAR path, so they return the same string
        // conversion as getString.
        return getString(columnIndex);
    }

    public String getNString(String columnName) throws SQLException {
        return getString(columnName);
    }

    public Object getObject(int i) throws SQLException {
        // For an AbstractResultSet3 source, a row count of -1 means no row has been reached yet;
        // an exception from getRowCount2 leaves -1, so it also gives the iterate-first error.
        if (rowSource instanceof AbstractResultSet3) {
            int rownum = -1;
            try {
                rownum = ((AbstractResultSet3) rowSource).getRowCount2();
            } catch (Exception ex) {
                // ignore
            }
            if (rownum == -1) {
                throw new GeneralSqlException(ErrorFactory2.create("You must iterate through the result set and check for the next row before reading from it."));
            }
        }
        // -99 requests the raw value, typed by the column's declared type
        return readValue(i, -99);
    }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getObject(int i, Map<String>, Class<?> map) is not supported."));
    }

    public Object getObject(String colName, Map<String, Class<?>> map) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getObject(String colName, Map<String>, Class<?> map) is not supported."));
    }

    public Object getObject(String columnName) throws SQLException {
        // The same row check runs here before findColumn and runs again in getObject(int).
        if (rowSource instanceof AbstractResultSet3) {
            int rownum = -1;
            try {
                rownum = ((AbstractResultSet3) rowSource).getRowCount2();
            } catch (Exception ex) {
                // ignore
            }
            if (rownum == -1) {
                throw new GeneralSqlException(ErrorFactory2.create("You must iterate through the result set and check for the next row before reading from it."));
            }
        }
        return getObject(findColumn(columnName));
    }

    public Ref getRef(int i) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getRef(int i) is not supported."));
    }

    public Ref getRef(String colName) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getRef(String colName) is not supported."));
    }

    /**
     * For an AbstractResultSet3 source the zero-based count becomes 1-based, so count 0 gives row
     * 1 and a swallowed failure (-1) gives 0; any other source gives -1.
     */
    public int getRow() throws SQLException {
        if (rowSource instanceof AbstractResultSet3) {
            int rownum = -1;
            try {
                rownum = ((AbstractResultSet3) rowSource).getRowCount2();
            } catch (Exception ex) {
                // ignore
            }
            return rownum + 1;
        } else {
            return -1;
        }
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public short getShort(int columnIndex) throws SQLException {
        Object value = readValue(columnIndex, Types.SMALLINT);
        if (value == null) {
            return 0;
        }
        return (Short) value;
    }

    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public Statement getStatement() throws SQLException {
        // Casting a null field yields null, so this returns null until setStatement has been
        // called.
        return (Statement) statement;
    }

    public String getString(int columnIndex) throws SQLException {
        // The cast holds because readValue converts any non-string value to its string form for
        // VARCHAR.
        return (String) readValue(columnIndex, Types.VARCHAR);
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public Time getTime(int columnIndex, Calendar calendar) throws SQLException {
        // Reads the converted Time first, then sets the caller's Calendar to its milliseconds and
        // returns a Time with that same value.
        Time value = getTime(columnIndex);
        if (value == null) {
            return null;
        }
        calendar.setTimeInMillis(value.getTime());
        return new Time(calendar.getTime().getTime());
    }

    public Time getTime(int columnIndex) throws SQLException {
        Object value = readValue(columnIndex, Types.TIME);
        if (value == null) {
            return null;
        }
        return (Time) value;
    }

    public Time getTime(String columnName, Calendar calendar) throws SQLException {
        return getTime(findColumn(columnName), calendar);
    }

    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    /**
     * Follows the same steps as the Calendar form of getTime: the Calendar is set to the
     * timestamp's milliseconds, and the result is built from those milliseconds.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        Timestamp value = getTimestamp(columnIndex);
        if (value == null) {
            return null;
        }
        cal.setTimeInMillis(value.getTime());
        return new Timestamp(cal.getTime().getTime());
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object value = readValue(columnIndex, Types.TIMESTAMP);
        if (value == null) {
            return null;
        }
        return (Timestamp) value;
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    public int getType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getUnicodeStream(int columnIndex) is not supported."));
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getUnicodeStream(String columnName) is not supported."));
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getURL(int columnIndex) is not supported."));
    }

    public URL getURL(String columnName) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("getURL(String columnName) is not supported."));
    }

    public SQLWarning getWarnings() throws SQLException {
        // Warnings are not yet generated
        return null;
    }

    public void insertRow() throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public boolean isAfterLast() throws SQLException {
        return false;
    }

    public boolean isBeforeFirst() throws SQLException {
        return false;
    }

    /**
     * With a connection present, the connection's state decides and the local closed flag is
     * ignored; the flag only matters for a result set built without one.
     */
    public boolean isClosed() throws SQLException {
        if (connection != null) {
            return connection.isClosed();
        } else {
            return closed;
        }
    }

    public boolean isFirst() throws SQLException {
        return false;
    }

    public boolean isLast() throws SQLException {
        return false;
    }

    public boolean last() throws SQLException {
        return false;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void moveToCurrentRow() throws SQLException {
    }

    public void moveToInsertRow() throws SQLException {
    }

    /**
     * The maxRows check compares the updater's current row plus one against the limit. If the
     * updater's row goes -1, 0, 1, 2 across calls, maxRows 3 gives three rows: at row 2 the length
     * is 3 and next returns false. A closed row source also ends iteration, and each successful
     * move clears pending values.
     */
    public boolean next() throws SQLException {
        int rowCount = cursor.getRow();

        if (maxRows > 0) {
            int length = rowCount + 1;
            if (length >= maxRows) {
                return false;
            }
        }

        try {
            // The row source's open state is the only end-of-data test here; the updater is
            // advanced only while the source reports open.
            if (rowSource.isOpen() == false) {
                return false;
            }
            cursor.nextRow();
            syncCursor();
            return true;
        } catch (Exception ex) {
            throw new GeneralSqlException(ErrorUtil.describe(ex));
        }
    }

    /**
     * Gated on the row source's hasNext; when it reports false, no move is made and false is
     * returned; otherwise the updater steps back and pending values are cleared.
     */
    public boolean previous() throws SQLException {
        try {
            if (rowSource.hasNext() == false) {
                return false;
            }
            cursor.previousRow();
            syncCursor();
            return true;
        } catch (Exception ex) {
            throw new GeneralSqlException(ErrorUtil.describe(ex));
        }
    }

    public void refreshRow() throws SQLException {
        // checkUpdatable runs outside the try block, so its errors reach the caller unchanged,
        // whereas applyUpdate failures are rewrapped.
        checkUpdatable();
        try {
            if (statement != null) {
                // Passes the statement's row key to the updater with null as the second argument;
                // without a statement nothing is applied.
                cursor.applyUpdate(statement.getStatement().getRowKey(), null);
            }
        } catch (Exception ex) {
            throw new GeneralSqlException(ErrorUtil.describe(ex));
        }
    }

    public boolean relative(int rows) throws SQLException {
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        return false;
    }

    public boolean rowInserted() throws SQLException {
        return false;
    }

    public boolean rowUpdated() throws SQLException {
        return false;
    }

    public void setFetchDirection(int direction) throws SQLException {
    }

    public void setFetchSize(int rows) throws SQLException {
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateArray(String columnName, Array x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        // Every indexed update converts the 1-based JDBC index to the zero-based position that
        // writeValue and the updater use.
        writeValue(columnIndex - 1, x, Types.DECIMAL);
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBlob(String columnName, InputStream inputStream) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBlob(String columnName, Blob x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBlob(String columnName, InputStream inputStream, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.BOOLEAN);
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.TINYINT);
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        updateByte(findColumn(columnName), x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateClob(String columnName, Reader reader, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateClob(String columnName, Reader reader) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateClob(String columnName, Clob x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.DATE);
    }

    public void updateDate(String columnName, Date x) throws SQLException {
        updateDate(findColumn(columnName), x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.DOUBLE);
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        updateDouble(findColumn(columnName), x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.FLOAT);
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        updateFloat(findColumn(columnName), x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.INTEGER);
    }

    public void updateInt(String columnName, int x) throws SQLException {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.BIGINT);
    }

    public void updateLong(String columnName, long x) throws SQLException {
        updateLong(findColumn(columnName), x);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.VARCHAR);
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        updateNString(findColumn(columnLabel), x);
    }

    public void updateNull(int columnIndex) throws SQLException {
        // Types.NULL passes through writeValue's conversions unchanged, so the updater stores a
        // plain null for the column.
        writeValue(columnIndex - 1, null, Types.NULL);
    }

    public void updateNull(String columnName) throws SQLException {
        updateNull(findColumn(columnName));
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        // JAVA_OBJECT makes writeValue pick the SQL type from the value's runtime class.
        writeValue(columnIndex - 1, x, Types.JAVA_OBJECT);
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateObject(String columnName, Object x, int scaleOrLength) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateObject(String columnName, Object x) throws SQLException {
        updateObject(findColumn(columnName), x);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateRef(String columnName, Ref x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateRow() throws SQLException {
        try {
            // The updatability check sits inside the try block, so its own GeneralSqlException is
            // also rewrapped through ErrorUtil.describe.
            checkUpdatable();
            if (statement != null) {
                // Pending values are written through the updater, using the row key from the
                // statement to identify the row.
                cursor.updateRow(statement.getStatement().getRowKey());
            }
        } catch (Exception ex) {
            throw new GeneralSqlException(ErrorUtil.describe(ex));
        }
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateRowId(String columnName, RowId x) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.SMALLINT);
    }

    public void updateShort(String columnName, short x) throws SQLException {
        updateShort(findColumn(columnName), x);
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateSQLXML(String columnName, SQLXML xmlObject) throws SQLException {
        throw new GeneralSqlException(ErrorFactory2.create("Feature is not supported."));
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.VARCHAR);
    }

    public void updateString(String columnName, String x) throws SQLException {
        updateString(findColumn(columnName), x);
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.TIME);
    }

    public void updateTime(String columnName, Time x) throws SQLException {
        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        writeValue(columnIndex - 1, x, Types.TIMESTAMP);
    }

    public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
        updateTimestamp(findColumn(columnName), x);
    }

    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Gets the data connection.
     *
     * @return Maybe null.
     */
    public AbstractCsvConnection getDataConnection() {
        if (connection != null) {
            return connection.getDataConnection();
        }
        return null;
    }

    /**
     * A statement that fails to report its max rows, or a null statement, leaves the limit at 0,
     * which next() treats as unlimited.
     */
    void setStatement(AbstractJdbcStatement statement) {
        this.statement = statement;
        if (this.statement != null) {
            try {
                maxRows = this.statement.getMaxRows();
            } catch (SQLException ex) {
                maxRows = 0;
            }
        } else {
            maxRows = 0;
        }
    }

    ResultSet openResultSet() throws SQLException {
        // Builds a new result set over the same row source and connection through the connection's
        // class factory.
        return connection.createClassFactory().createResultSet(rowSource, connection);
    }

    /**
     * Gets the current underlying row source.
     * This is not part of the ResultSet interface.
     *
     * @return Maybe null.
     */
    ResultCursor getRowSource() {
        return rowSource;
    }

    /**
     * Initialize the column index hashtable.
     */
    private void buildColumnIndex() throws SQLException {
        // The table is rebuilt from scratch, so labels from a previous row source do not survive a
        // re-initialize.
        columnIndexes = new Hashtable<String, Integer>();
        String key = null;

        try {
            Column[] columns = rowSource.getRows();
            // A null column array counts as zero columns, which leaves the index empty and makes
            // every indexed read fail its range check.
            columnCount = (columns == null ? 0 : columns.length);
            for (int i = 0; i < columnCount; i++) {
                // Columns are found by their label, the alias a query gives them, as JDBC names
                // them; a column without one by its name.
                key = columns[i].getLabel();
                key = (key == null || key.length() == 0 ? columns[i].getName() : key).toLowerCase();
                // Only the first column with a given key is indexed, so among duplicate labels
                // findColumn always resolves to the leftmost one.
                if (!columnIndexes.containsKey(key)) {
                    columnIndexes.put(key, i);
                }
            }
        } catch (Exception ex) {
            // Failures from the row source become a GeneralSqlException with a message built by
            // ErrorUtil.
            throw new GeneralSqlException(ErrorUtil.describe(ex));
        }
    }

    /**
     * Get Value at position.
     * Note: The column number starts at 1.
     */
    private Object readValue(int columnIndex, int type) throws SQLException {
        // The bounds are 1..columnCount inclusive; index 0 and negatives are rejected, as is any
        // index above the count recorded at initialize.
        if ((columnIndex <= 0) || (columnIndex > columnCount)) {
            throw new GeneralSqlException(ErrorFactory2.create("Index out of range: The index must be between 1 and {0}.", columnCount));
        }

        try {
            // Cleared before the read so that a failed or non-null read never leaves a stale true
            // from an earlier column.
            wasNull = false;
            Object value = null;

            // Reads pending values from the updater whenever it has a current row, so a value set
            // through an update method is visible to later getters on that row.
            if (cursor.hasCurrentRow()) {
                // The updater takes the zero-based column and the requested type, including -99
                // for raw reads.
                value = cursor.getCurrentValues().getValue(columnIndex - 1, type);

            } else if (type == -99) {
                // for internal use only, special type interpretation of the raw returning value.
                value = rowSource.getObject(columnIndex - 1);
            } else {
                // The row source gets the requested type, so some conversion may already happen
                // there; the switch below then normalizes the result.
                value = rowSource.getValueAt(columnIndex - 1, type);
            }

            // For raw reads, convert by the column's declared type
            if (type == -99) {
                // After the raw read, -99 is replaced by the column's declared type so that the
                // switch can still convert it; if the columns are missing, the switch sees -99 and
                // leaves the value as read.
                Column[] columns = rowSource.getRows();
                if ((columns != null) && (columnIndex - 1 < columns.length)) {
                    type = columns[columnIndex - 1].getType();
                }
            }

            // Only VARCHAR, TIME, DATE, TIMESTAMP and OTHER are converted; every other type
            // returns the value as read. For VARCHAR, an Integer 42 becomes "42".
            switch (type) {
                case java.sql.Types.VARCHAR:
                    if (!(value instanceof String)) {
                        value = toStr(value);
                    }
                    break;
                case java.sql.Types.TIME:
                    value = toTime(value);
                    break;
                case java.sql.Types.DATE:
                    value = toDate(value);
                    break;
                case java.sql.Types.TIMESTAMP:
                    value = toTimestamp(value);
                    break;
                case java.sql.Types.OTHER:
                    // This is our own data type UUID
                    Column[] columns = rowSource.getRows();
                    // If the column list is missing or too short, the value passes through
                    // unconverted; otherwise a column not typed as UUID reads as null.
                    if ((columns != null) && (columnIndex - 1 < columns.length)) {
                        String typeName = columns[columnIndex - 1].getTypeName();
                        if ((typeName != null) && (typeName.equalsIgnoreCase("UUID"))) {
                            value = toUuid(value);
                        } else {
                            value = null;
                        }
                    }
                    break;
                default:
                    break;
            }

            // A conversion that yields null, such as a non-UUID OTHER column, also sets wasNull.
            if (value == null) {
                wasNull = true;
            }

            return value;
        } catch (Exception ex) {
            // All conversion failures, including IllegalArgumentException from toTimestamp or
            // UUID.fromString, leave here as a GeneralSqlException.
            throw new GeneralSqlException(ErrorUtil.describe(ex));
        }
    }

    private Timestamp toTimestamp(final Object value) throws ApiException2 {
        if (value == null) {
            return null;

        } else if (value instanceof DateValue2) {
            // A DateValue2 goes through its own toDate conversion, and only the resulting
            // milliseconds are kept.
            return new Timestamp(((DateValue2) value).toDate().getTime());

        } else if (value instanceof Timestamp) {
            // An existing Timestamp is returned as is, so its nanoseconds survive; other
            // java.util.Date values keep only millisecond precision.
            return (Timestamp) value;

        } else if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());

        } else {
            // A non-null value that is not a recognized date type raises an error.
            throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to Timestamp.");
        }
    }

    /**
     * Unlike toTimestamp, an unrecognized non-null value does not raise an error here; it yields a
     * Date at millisecond zero.
     */
    private Date toDate(final Object value) throws ApiException2 {
        if (value == null) {
            return null;

        } else if (value instanceof DateValue2) {
            return new Date(((DateValue2) value).toDate().getTime());

        } else if (value instanceof java.util.Date) {
            // java.sql.Timestamp and java.sql.Date are java.util.Date subclasses, so both come
            // through this branch with their milliseconds copied.
            return new Date(((java.util.Date) value).getTime());

        } else {
            return new java.sql.Date(0);
        }
    }

    private Time toTime(final Object value) throws ApiException2 {
        if (value == null) {
            return null;

        } else if (value instanceof DateValue2) {
            // The tick count minus this constant, divided by 10000, is used as the millisecond
            // value of the Time.
            long ticks0 = 621355968000000000L;
            long msec = (((DateValue2) value).getTicks() - ticks0) / 10000L;
            return new java.sql.Time(msec);

        } else if (value instanceof Time) {
            return (Time) value;

        } else {
            // Any other type, including a Timestamp, which is not a Time subclass, becomes a Time
            // at millisecond zero instead of raising an error.
            return new java.sql.Time(0);
        }
    }

    /**
     * Converts the value to a UUID.
     */
    private UUID toUuid(final Object value) throws ApiException2 {
        if (value == null) {
            return null;

        } else if ((value instanceof byte[]) && ((byte[]) value).length == 16) {
            // Each byte is sign-extended when widened to long, and the mask keeps only its own
            // eight bits, so a byte of 0xFF adds 0xFF rather than setting every higher bit.
            byte[] b = (byte[]) value;
            // Big-endian: bytes 0..7 form the high half, bytes 8..15 the low half
            long high =
                    (0xff00000000000000L & ((long) b[0]) << 56)
                            | (0xff000000000000L & ((long) b[1]) << 48)
                            | (0xff0000000000L & ((long) b[2]) << 40)
                            | (0xff00000000L & ((long) b[3]) << 32)
                            | (0xff000000L & ((long) b[4]) << 24)
                            | (0xff0000L & ((long) b[5]) << 16)
                            | (0xff00L & ((long) b[6]) << 8)
                            | (0xffL & b[7]);
            long low =
                    (0xff00000000000000L & ((long) b[8]) << 56)
                            | (0xff000000000000L & ((long) b[9]) << 48)
                            | (0xff0000000000L & ((long) b[10]) << 40)
                            | (0xff00000000L & ((long) b[11]) << 32)
                            | (0xff000000L & ((long) b[12]) << 24)
                            | (0xff0000L & ((long) b[13]) << 16)
                            | (0xff00L & ((long) b[14]) << 8)
                            | (0xffL & b[15]);

            // For example, sixteen zero bytes except a final 0x01 give high 0 and low 1, which
            // prints as 00000000-0000-0000-0000-000000000001.
            return new UUID(high, low);

        } else if (value instanceof String) {
            // UUID.fromString raises IllegalArgumentException on malformed text, which readValue
            // rewraps; byte arrays of any length other than 16 fall through to null.
            return UUID.fromString((String) value);

        } else {
            return null;
        }
    }

    private byte[] toBytes(final Object value) throws SQLException {
        // An empty string counts as no data, so getBytes returns null for it.
        if ((value == null) || value.equals("")) {
            return null;

        } else if (value instanceof byte[]) {
            return (byte[]) value;

        } else {
            // Any other non-array value goes through its toString text and ByteUtil's conversion.
            return ByteUtil.stringToBytes(value.toString());
        }
    }

    private String toStr(final Object value) throws ApiException2 {
        if (value == null) {
            return null;

        } else if (value instanceof String) {
            return (String) value;

        } else {
            // String.valueOf uses the value's toString, so numbers, booleans and dates become
            // their usual Java text.
            return String.valueOf(value);
        }
    }

    private void syncCursor() {
        // Pending values belong to the row they were set on, so every cursor move drops them
        // before the next read.
        cursor.clearValues();
    }

    private void writeValue(int columnIndex, Object value, int type) throws SQLException {
        // Updates need the column array cached by initialize, both for the bounds check and for
        // the read-only flag.
        if (columns == null) {
            throw new GeneralSqlException(ErrorFactory2.create("Not support the data type."));
        }

        // The index here is already zero-based, so valid values run from 0 to columns.length - 1.
        if ((-1 < columnIndex) && (columnIndex < columns.length)) {

            Column column = columns[columnIndex];
            if (column.isReadOnly()) {
                throw new GeneralSqlException(ErrorFactory2.create("Column [{0}] could not be updated. This column is read-only.", column.getLabel()));
            }

            // Classes are tested in this order; java.sql.Date, Time and Timestamp are separate
            // subclasses of java.util.Date, so a plain java.util.Date or any other unlisted class
            // is rejected.
            if (type == Types.JAVA_OBJECT) {
                // Derive the type from the value's class
                if (value == null) {
                    type = Types.NULL;
                } else if (value instanceof Boolean) {
                    type = Types.BOOLEAN;
                } else if (value instanceof java.lang.Byte) {
                    type = Types.TINYINT;
                } else if (value instanceof java.lang.Short) {
                    type = Types.SMALLINT;
                } else if (value instanceof java.lang.Integer) {
                    type = Types.INTEGER;
                } else if (value instanceof java.lang.Long) {
                    type = Types.BIGINT;
                } else if (value instanceof java.lang.Double) {
                    type = Types.DOUBLE;
                } else if (value instanceof java.lang.Float) {
                    type = Types.FLOAT;
                } else if (value instanceof java.sql.Date) {
                    type = Types.DATE;
                } else if (value instanceof java.sql.Time) {
                    type = Types.TIME;
                } else if (value instanceof java.sql.Timestamp) {
                    type = Types.TIMESTAMP;
                } else if (value instanceof java.math.BigDecimal) {
                    type = Types.DECIMAL;
                } else if (value instanceof java.lang.String) {
                    type = Types.VARCHAR;
                } else {
                    throw new GeneralSqlException(ErrorFactory2.create("Not support the data type."));
                }
            }

            // The deprecated getters give years since 1900 and months counted from 0, for example
            // month 2 for March, and these numbers go to DateValue2 unchanged. Time keeps only
            // hours, minutes and seconds with a zero date, and Timestamp adds its nanoseconds.
            if (type == java.sql.Types.DATE) {
                java.sql.Date x = (java.sql.Date) value;
                value = new DateValue2(x.getYear(), x.getMonth(), x.getDate());
            } else if (type == java.sql.Types.TIME) {
                java.sql.Time x = (java.sql.Time) value;
                value = new DateValue2(0, 0, 0, x.getHours(), x.getMinutes(), x.getSeconds());
            } else if (type == java.sql.Types.TIMESTAMP) {
                java.sql.Timestamp x = (java.sql.Timestamp) value;
                value = new DateValue2(x.getYear(), x.getMonth(), x.getDate(), x.getHours(), x.getMinutes(), x.getSeconds(), x.getNanos());
            }

            // The value is only staged in the updater; nothing reaches the data until updateRow.
            cursor.setValue(columnIndex, value);

        } else {
            throw new GeneralSqlException(ErrorFactory2.create("Index out of range: The index must be between 1 and {0}.", columns.length + 1));
        }
    }

    /**
     * A negative updater row means no row has been reached, so the check fails before the
     * statement is examined. The parsed statement is read through the statement field, so one must
     * have been set with setStatement.
     */
    private void checkUpdatable() throws SQLException {
        if (cursor.getRow() < 0) {
            throw new GeneralSqlException(ErrorFactory2.create("You must iterate through the result set and check for the next row before reading from it."));
        }

        ParsedStatement manager = statement.getStatement().getParsedStatement();
        ObjectStatement select = (manager == null) ? null : manager.getSelect();
        // The select must exist, have a main table and not be DISTINCT, and a data connection
        // must exist. Each failure gives the same message.
        if (select == null) {
            throw new GeneralSqlException(ErrorFactory2.create("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."));

        } else if (select.getTableRef() == null) {
            throw new GeneralSqlException(ErrorFactory2.create("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."));

        } else if (select.isDistinct()) {
            throw new GeneralSqlException(ErrorFactory2.create("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."));

        } else if (getDataConnection() == null) {
            throw new GeneralSqlException(ErrorFactory2.create("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."));
        }

        // The column array is checked last, after the query shape and data connection checks have
        // all passed.
        if (columns == null) {
            throw new GeneralSqlException(ErrorFactory2.create("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."));
        }
    }
}
