package LanneTro;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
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
 * Base implementation of most ResultSet methods.
 */
public abstract class AbstractResultSet2 {

    private ResultSetMetaData metaData;
    protected AbstractStatement2 statement;
    protected QueryResult rowSource;
    protected BaseConnection connection;
    /**
     * Tracks only the most recent getter call, and every read through getColumnValue resets it.
     */
    private boolean wasNull = false;
    private int columnCount = 0;
    private int maxRows; //0 means no limit
    private boolean closed = false;
    /**
     * Keys are lower-cased labels and values are 0-based positions. It is filled only by
     * buildColumnIndex.
     */
    private Hashtable<String, Integer> columnIndexMap = null;
    private ColumnInfo2[] columns;
    /**
     * Holds the current zero-based row and any values staged by the update methods. It must move
     * in step with rowSource.
     */
    private RowUpdater rowCursor;

    public AbstractResultSet2(QueryResult rowSource, BaseConnection connection) throws SQLException {
        this.rowSource = rowSource;
        this.connection = connection;
        this.initialize();
    }

    /**
     * Order matters here. The column index must exist before any lookup, and the RowUpdater starts
     * on the current source. Column metadata is cached separately because setColumnValue and
     * checkUpdatable test it for null.
     */
    public void initialize() throws SQLException {
        this.metaData = null;
        this.maxRows = 0;
        this.buildColumnIndex();
        this.rowCursor = new RowUpdater(this.getDataConnection(), this.rowSource);

        // Prepare for updatable resultset
        try {
            // A failure here surfaces as DataException from construction, so a set is never built
            // without this step having run.
            this.columns = this.rowSource.getColumns();

        } catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    /**
     * JDBC rows are 1-based, while the row source and RowUpdater are 0-based. absolute(1) moves
     * both to position 0.
     */
    public boolean absolute(int row) throws SQLException {
        try {
            //In ResultSet of SQL, row numbers start from 1
            if (!this.rowSource.absolute(row - 1)) {
                // When the source cannot position itself, the RowUpdater is left where it was, so
                // both stay aligned.
                return false;
            }

            this.rowCursor.setRow(row - 1);
            this.refreshCursor();

            return true;
        } catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    public void afterLast() throws SQLException {
        //TODO
    }

    public void beforeFirst() throws SQLException {
        //TODO
    }

    public void cancelRowUpdates() throws SQLException {
        //TODO
    }

    public void clearWarnings() throws SQLException {
        //TODO
    }

    /**
     * The finally block resets the cursor and marks the set closed even when closing the row
     * source fails. The failure is still reported as DataException.
     */
    public void close() throws SQLException {
        try {
            this.rowSource.close();

        } catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));

        } finally {
            this.rowCursor.reset();
            this.closed = true;
        }
    }

    public void deleteRow() throws SQLException {
        //TODO
    }

    /**
     * Converts a label to the 1-based index the getters expect. The map holds 0-based positions,
     * so a label stored at 2 returns 3. An unknown label throws rather than returning a sentinel.
     * The -1 return happens only if the map was never built.
     */
    public int findColumn(String columnLabel) throws SQLException {
        if (this.columnIndexMap == null) {
            return -1;
        }

        Integer index = this.columnIndexMap.get(columnLabel.toLowerCase());
        int col = index == null ? -1 : index + 1;

        // The stored index plus one must lie in 1..columnCount. A missing key becomes -1 and fails
        // here with the invalid-name message.
        if (col <= 0 || col > this.columnCount) { //Index is invalid
            // Invalid column name: '{0}'.
            throw new DataException(Messages2.format("Invalid column name '{0}'.", columnLabel));
        }

        return col;
    }

    public boolean first() throws SQLException {
        //TODO
        return false;
    }

    public Array getArray(int i) throws SQLException {
        //Operation is not supported. Method: getArray(int i).
        throw new DataException(Messages2.format("getArray(int i) is not supported."));
    }

    public Array getArray(String colName) throws SQLException {
        //Operation is not supported. Method: getArray(String colName).
        throw new DataException(Messages2.format("getArray(String colName) is not supported."));
    }

    /**
     * Accepts a raw InputStream or a Clob. Other types, including a plain String, are refused.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        Object o = this.getColumnValue(columnIndex, Types.LONGVARCHAR);
        if (o instanceof InputStream) {
            return (InputStream) o;
        } else if (o instanceof Clob) {
            return ((Clob) o).getAsciiStream();
        }
        //Method: getAsciiStream(int columnIndex).
        throw new DataException(Messages2.format("getAsciiStream(int columnIndex) is not supported."));
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return this.getAsciiStream(this.findColumn(columnLabel));
    }

    /**
     * The scale comes from the column metadata, which makes getBigDecimal(int) round every value
     * to the declared scale. For an index of -1 or below, 255 is used without consulting the
     * metadata.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        int scale;

        if (columnIndex > -1) {
            scale = this.getMetaData().getScale(columnIndex);
        } else {
            scale = 255;
        }

        return this.getBigDecimal(columnIndex, scale);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // The source value must already be a BigDecimal. Any other numeric class fails this cast
        // with a ClassCastException.
        BigDecimal v = (BigDecimal) this.getColumnValue(columnIndex, Types.DECIMAL);

        if (v == null) { //Indicate a SQL NULL value is returned.
            return null;
        }

        // HALF_EVEN rounding: at scale 2, 2.345 becomes 2.34 and 2.355 becomes 2.36. A larger
        // scale pads with zeros.
        return v.setScale(scale, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return this.getBigDecimal(this.findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return this.getBigDecimal(this.findColumn(columnLabel), scale);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        Object o = this.getColumnValue(columnIndex, Types.LONGVARBINARY);
        if (o instanceof InputStream) {
            return (InputStream) o;
        }

        throw new DataException(Messages2.format("getBinaryStream(int columnIndex) is not supported."));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return this.getBinaryStream(this.findColumn(columnLabel));
    }

    /**
     * The value is expected to be a byte array. The label variant repeats this logic instead of
     * delegating, so both must change together.
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.BLOB);

        if (value == null) {
            return null;
        } else {
            return new javax.sql.rowset.serial.SerialBlob((byte[]) value);
        }
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        Object value = this.getColumnValue(this.findColumn(columnLabel), Types.BLOB);

        if (value == null) {
            return null;
        } else {
            return new javax.sql.rowset.serial.SerialBlob((byte[]) value);
        }
    }

    /**
     * SQL NULL reads as false here, and as 0 in the numeric getters below. Callers must check
     * wasNull to tell it apart from a stored false or 0.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.BOOLEAN);

        if (value == null) {
            return false;
        } else {
            return (boolean) ((Boolean) value);
        }
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return this.getBoolean(this.findColumn(columnLabel));
    }

    public byte getByte(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.TINYINT);

        if (value == null) {
            return 0;
        } else {
            return (byte) ((Byte) value);
        }
    }

    public byte getByte(String columnLabel) throws SQLException {
        return this.getByte(this.findColumn(columnLabel));
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.BINARY);

        if (value == null) {
            return null;
        } else {
            return this.toBytes(value);
        }
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return this.getBytes(this.findColumn(columnLabel));
    }

    /**
     * Same acceptance rules as getAsciiStream, with a Reader in place of an InputStream.
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        Object o = this.getColumnValue(columnIndex, Types.LONGVARCHAR);
        if (o instanceof Reader) {
            return (Reader) o;
        } else if (o instanceof Clob) {
            return ((Clob) o).getCharacterStream();
        }
        //Method: getCharacterStream(int columnIndex).
        throw new DataException(Messages2.format("getCharacterStream(int columnIndex) is not supported."));
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return this.getCharacterStream(this.findColumn(columnLabel));
    }

    public Clob getClob(int columnIndex) throws SQLException {
        return (Clob) getColumnValue(columnIndex, Types.CLOB);
    }

    public Clob getClob(String columnLabel) throws SQLException {
        return this.getClob(this.findColumn(columnLabel));
    }

    /**
     * Reported as read-only even though the update methods stage values and updateRow writes them.
     */
    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public String getCursorName() throws SQLException {
        //Operation is not permitted. Method: getCursorName().
        throw new DataException("getCursorName() is not supported.");
    }

    public Date getDate(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.DATE);

        if (value == null) {
            return null;
        } else {
            return new Date(((java.util.Date) value).getTime());
        }
    }

    /**
     * The supplied Calendar is modified: its time is set to the stored instant. The returned Date
     * holds the same instant, read back through the calendar.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.DATE);

        if (value == null) {
            return null;
        }

        cal.setTime((java.util.Date) value);
        return new Date(cal.getTime().getTime());
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return this.getDate(this.findColumn(columnLabel), cal);
    }

    public Date getDate(String columnLabel) throws SQLException {
        return this.getDate(this.findColumn(columnLabel));
    }

    public double getDouble(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.DOUBLE);

        if (value == null) {
            return 0;
        } else {
            return (double) ((Double) value);
        }
    }

    public double getDouble(String columnLabel) throws SQLException {
        return this.getDouble(this.findColumn(columnLabel));
    }

    public int getFetchDirection() throws SQLException {
        //Operation is not permitted. Method: getFetchDirection()
        throw new DataException(Messages2.format("getFetchDirection() is not supported."));
    }

    public int getFetchSize() throws SQLException {
        //Operation is not supported. Method: getFetchSize().
        throw new DataException(Messages2.format("getFetchSize() is not supported."));
    }

    public float getFloat(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.FLOAT);

        if (value == null) {
            return (float) 0;
        } else {
            return (float) ((Float) value);
        }
    }

    public float getFloat(String columnLabel) throws SQLException {
        return this.getFloat(this.findColumn(columnLabel));
    }

    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getInt(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.INTEGER);

        if (value == null) {
            return 0;
        } else {
            return (int) ((Integer) value);
        }
    }

    public int getInt(String columnLabel) throws SQLException {
        return this.getInt(this.findColumn(columnLabel));
    }

    /**
     * Accepts Long, Integer and BigInteger. BigInteger keeps only its low 64 bits, so 2^64 + 5
     * reads as 5. Any other type, and SQL NULL, read as 0.
     */
    public long getLong(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.BIGINT);

        if (value == null) {
            return 0;

        } else if (value instanceof Long) {
            return (long) ((Long) value);

        } else if (value instanceof BigInteger) {
            return ((BigInteger) value).longValue();

        } else if (value instanceof Number) {
            return ((Number) value).longValue();

        } else {
            return 0;
        }
    }

    public long getLong(String columnLabel) throws SQLException {
        return this.getLong(this.findColumn(columnLabel));
    }

    /**
     * Built once and cached. Result info is passed only when the source is an AbstractResultSet.
     * initialize resets the cache to null.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        if (this.metaData == null) {
            try {
                AbstractStatement resultInfo = null;
                if (this.rowSource instanceof AbstractResultSet) {
                    resultInfo = ((AbstractResultSet) this.rowSource).getResultSource();
                }

                this.metaData = this.connection.createClassFactory().createResultSetMetaData(this.connection, this.rowSource.getColumns(), resultInfo);

            } catch (Exception ex) {
                throw new DataException(ServiceException.messageOf(ex));
            }
        }

        return this.metaData;
    }

    /**
     * An NClob is streamed, and any other non-null value is wrapped as a StringReader over its
     * toString form.
     */
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.LONGNVARCHAR);

        if (value == null) { //Represent a null value in SQL
            return null;

        } else if (value instanceof NClob) {
            return ((NClob) value).getCharacterStream();

        } else { // Return a StringReader
            return new StringReader(value.toString());
        }
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return this.getNCharacterStream(this.findColumn(columnLabel));
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        //NCLOB is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        //NCLOB is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public String getNString(int columnIndex) throws SQLException {
        return this.getString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return this.getString(columnLabel);
    }

    /**
     * When the source is an AbstractResultSet, reading is refused until it reports a row count
     * other than -1. An exception from getRowCount is swallowed and treated as -1.
     */
    public Object getObject(int columnIndex) throws SQLException {
        if (this.rowSource instanceof AbstractResultSet) {

            int rowCount = -1;
            try {
                rowCount = ((AbstractResultSet) this.rowSource).getRowCount();
            } catch (Exception ex) {
            }

            if (rowCount == -1) {
                throw new DataException(Messages2.format("You must iterate through the result set and check for the next row before reading from it."));
            }
        }

        //Unknown type, pass -99 to getColumnValue()
        return this.getColumnValue(columnIndex, -99);
    }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        //Operation is not supported. Method: getObject(int i, Map<String, Class<?>> map).
        throw new DataException(Messages2.format("getObject(int i, Map<String>, Class<?> map) is not supported."));
    }

    public Object getObject(String colName, Map<String, Class<?>> map) throws SQLException {
        //Operation is not supported. Method: getObject(String colName, Map<String, Class<?>> map)
        throw new DataException(Messages2.format("getObject(String colName, Map<String>, Class<?> map) is not supported."));
    }

    /**
     * Repeats the positioning check before the label lookup, so an unpositioned set reports the
     * iteration message rather than an invalid-name error.
     */
    public Object getObject(String columnLabel) throws SQLException {
        if (this.rowSource instanceof AbstractResultSet) {

            int rowCount = -1;
            try {
                rowCount = ((AbstractResultSet) this.rowSource).getRowCount();
            } catch (Exception ex) {
            }

            if (rowCount == -1) {
                // You must iterate through the result set and call the next() method before reading from it.
                throw new DataException(Messages2.format("You must iterate through the result set and check for the next row before reading from it."));
            }
        }

        return this.getObject(this.findColumn(columnLabel));
    }

    public Ref getRef(int i) throws SQLException {
        //Operation is not supported. Method: getRef(int i).
        throw new DataException(Messages2.format("getRef(int i) is not supported."));
    }

    public Ref getRef(String colName) throws SQLException {
        //Operation is not supported. Method: getRef(String colName).
        throw new DataException(Messages2.format("getRef(String colName) is not supported."));
    }

    /**
     * Converts the source's zero-based count to a 1-based row number: a count of 4 reports row 5.
     * A failed getRowCount leaves -1 and reports 0. Sources of any other kind report -1.
     */
    public int getRow() throws SQLException {
        if (this.rowSource instanceof AbstractResultSet) {
            int rowCount = -1;
            try {
                rowCount = ((AbstractResultSet) this.rowSource).getRowCount();
            } catch (Exception ex) {
            }

            //Numbering row starts from 1
            return rowCount + 1;
        }

        return -1;
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        //ROWID is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        //ROWID is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public short getShort(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.SMALLINT);

        if (value == null) {
            return 0;
        } else {
            return (short) ((Short) value);
        }
    }

    public short getShort(String columnLabel) throws SQLException {
        return this.getShort(this.findColumn(columnLabel));
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        //SQLXML is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        // SQLXML is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public Statement getStatement() throws SQLException {
        return (Statement)this.statement;
    }

    /**
     * Non-string values are converted through toStringValue in getColumnValue, so this cast does
     * not fail for numbers or dates.
     */
    public String getString(int columnIndex) throws SQLException {
        return (String) this.getColumnValue(columnIndex, Types.VARCHAR);
    }

    public String getString(String columnLabel) throws SQLException {
        return this.getString(this.findColumn(columnLabel));
    }

    /**
     * The supplied Calendar is modified, and the returned Time carries the same millisecond value
     * as the stored one.
     */
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Time time = this.getTime(columnIndex);
        if (time == null) {
            return null;
        }

        cal.setTimeInMillis(time.getTime());
        return new Time(cal.getTime().getTime());
    }

    public Time getTime(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.TIME);

        if (value == null) {
            return null;
        } else {
            return (Time) value;
        }
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return this.getTime(this.findColumn(columnLabel), cal);
    }

    public Time getTime(String columnLabel) throws SQLException {
        return this.getTime(this.findColumn(columnLabel));
    }

    /**
     * Same pattern as getTime with a Calendar: the calendar is set to the instant and the same
     * instant is returned.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        Timestamp ts = this.getTimestamp(columnIndex);
        if (ts == null) {
            return null;
        }

        cal.setTimeInMillis(ts.getTime());
        return new Timestamp(cal.getTime().getTime());
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, Types.TIMESTAMP);

        if (value == null) {
            return null;
        } else {
            return (Timestamp) value;
        }
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return this.getTimestamp(this.findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return this.getTimestamp(this.findColumn(columnLabel), cal);
    }

    public int getType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        //Operation is not supported. Method: getUnicodeStream(int columnIndex).
        throw new DataException(Messages2.format("getUnicodeStream(int columnIndex) is not supported."));
    }

    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        //Operation is not supported. Method: getUnicodeStream(String columnLabel).
        throw new DataException(Messages2.format("getUnicodeStream(String columnName) is not supported."));
    }

    public URL getURL(int columnIndex) throws SQLException {
        //Any operation that referenced to 'URL' type is not supported.
        throw new DataException(Messages2.format("getURL(int columnIndex) is not supported."));
    }

    public URL getURL(String columnLabel) throws SQLException {
        //This feature is not supported.
        throw new DataException(Messages2.format("getURL(String columnName) is not supported."));
    }

    public SQLWarning getWarnings() throws SQLException {
        //NIY;
        return null;
    }

    public void insertRow() throws SQLException {
        //TODO: Not support inserting a new row
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public boolean isAfterLast() throws SQLException {
        //TODO
        return false;
    }

    public boolean isBeforeFirst() throws SQLException {
        //TODO
        return false;
    }

    /**
     * With a connection present, the result follows the connection's state and ignores the closed
     * flag set by close. The flag is used only when there is no connection.
     */
    public boolean isClosed() throws SQLException {
        if (this.connection != null) {
            return this.connection.isClosed();
        } else {
            return this.closed;
        }
    }

    public boolean isFirst() throws SQLException {
        //TODO
        return false;
    }

    public boolean isLast() throws SQLException {
        //TODO
        return false;
    }

    public boolean last() throws SQLException {
        //TODO
        return false;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        //This feature is not supported.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void moveToCurrentRow() throws SQLException {
        //TODO
    }

    public void moveToInsertRow() throws SQLException {
        //TODO
    }

    /**
     * maxRows caps the rows returned, and 0 means no cap. The cursor row is zero-based, so with
     * maxRows 3 the call made while on row 2 sees 2 + 1 >= 3 and returns false before touching the
     * source.
     */
    public boolean next() throws SQLException {
        int row = this.rowCursor.getRow();

        if (this.maxRows > 0 && row + 1 >= this.maxRows) {
            return false;
        }

        try {
            //Move to the next row
            if (!this.rowSource.next()) {
                return false;
            }

            // The cursor is moved before refreshCursor clears pending values, so values staged on
            // the old row never carry over.
            this.rowCursor.next();
            this.refreshCursor();

            return true;

        } catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    /**
     * Same ordering as next: the source moves first, then the cursor, then pending values are
     * cleared. maxRows is not checked when moving backwards.
     */
    public boolean previous() throws SQLException {
        try {
            if (!this.rowSource.previous()) {
                return false;
            }

            this.rowCursor.previous();
            this.refreshCursor();
            return true;

        } catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    /**
     * Unlike updateRow, the updatable check runs outside the try, so its exception reaches the
     * caller directly. applyUpdate receives null in place of staged values.
     */
    public void refreshRow() throws SQLException {
        this.checkUpdatable();

        try {
            if (this.statement != null) {
                this.rowCursor.applyUpdate(this.statement.getStatement().getContext(), null);
            }

        } catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    public boolean relative(int rows) throws SQLException {
        //TODO
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        //TODO
        return false;
    }

    public boolean rowInserted() throws SQLException {
        //TODO
        return false;
    }

    public boolean rowUpdated() throws SQLException {
        //TODO
        return false;
    }

    public void setFetchDirection(int direction) throws SQLException {
        //NIY
    }

    public void setFetchSize(int rows) throws SQLException {
        //NIY
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        //This feature is not supported.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        //Array is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        //Array is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.DECIMAL);
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        this.updateBigDecimal(this.findColumn(columnLabel), x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        //Blob is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        //InputStream cannot be mapped to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        //Blob is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        //InputStream is cannot be map to any data type property.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.BOOLEAN);
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        this.updateBoolean(this.findColumn(columnLabel), x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.TINYINT);
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        this.updateByte(this.findColumn(columnLabel), x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        //This feature is not supported
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        //This feature is not supported.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        //Clob is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        //Clob is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.DATE);
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        this.updateDate(this.findColumn(columnLabel), x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.DOUBLE);
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        this.updateDouble(this.findColumn(columnLabel), x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.FLOAT);
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        this.updateFloat(this.findColumn(columnLabel), x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.INTEGER);
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        this.updateInt(this.findColumn(columnLabel), x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.BIGINT);
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        this.updateLong(this.findColumn(columnLabel), x);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        //NClob is a not supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        //Reader is a not supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        //NClob is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        //Reader is cannot be map to any data type properties.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.VARCHAR);
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        this.updateNString(this.findColumn(columnLabel), x);
    }

    /**
     * Stored as a null with type NULL. setColumnValue skips conversion for it, so read-only checks
     * still apply.
     */
    public void updateNull(int columnIndex) throws SQLException {
        this.setColumnValue(columnIndex - 1, null, Types.NULL);
    }

    public void updateNull(String columnLabel) throws SQLException {
        this.updateNull(this.findColumn(columnLabel));
    }

    /**
     * The type is inferred from the value's class inside setColumnValue.
     */
    public void updateObject(int columnIndex, Object x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.JAVA_OBJECT);
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        //Operation is not supported. Method: updateObject(int columnIndex, Object x, int scaleOrLength).
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        //Operation is not supported. Method: updateObject(String columnLabel, Object x, int scaleOrLength).
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        this.updateObject(this.findColumn(columnLabel), x);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        //Operation is not supported. Method: updateRef(int columnIndex, Ref x).
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        //Operation is not supported. Method: updateRef(String columnLabel, Ref x).
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    /**
     * checkUpdatable runs inside the try, so its DataException is caught and rethrown through
     * ServiceException.messageOf. Without a statement, nothing is written and no error is raised.
     */
    public void updateRow() throws SQLException {
        try {
            this.checkUpdatable();
            if (this.statement != null) {
                // Writes all values staged by the update methods for the current row, using the
                // context of the owning statement.
                this.rowCursor.updateRow(this.statement.getStatement().getContext());
            }

        } catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        //Operation is not supported. Method: updateRowId(int columnIndex, RowId x).
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        //Operation is not supported. Method: updateRowId(String columnLabel, RowId x).
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.SMALLINT);
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        this.updateShort(this.findColumn(columnLabel), x);
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        //SQLXML is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        //SQLXML is not a supported data type.
        throw new DataException(Messages2.format("Feature is not supported."));
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.VARCHAR);
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        this.updateString(this.findColumn(columnLabel), x);
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.TIME);
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        this.updateTime(this.findColumn(columnLabel), x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, Types.TIMESTAMP);
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        this.updateTimestamp(this.findColumn(columnLabel), x);
    }

    public boolean wasNull() throws SQLException {
        return this.wasNull;
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        //TODO
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns null without a connection, and checkUpdatable then refuses editing.
     */
    public RedisConnection2 getDataConnection() {
        if (this.connection != null) {
            return this.connection.getDataConnection();
        }

        return null;
    }

    /**
     * maxRows is copied from the statement when it is attached. Failure to read it, or a null
     * statement, means no cap.
     */
    void setStatement(AbstractStatement2 statement) {
        this.statement = statement;

        if (this.statement != null) {
            try {
                this.maxRows = this.statement.getMaxRows();
            } catch (SQLException ex) {
                this.maxRows = 0;
            }
        } else {
            this.maxRows = 0;
        }
    }

    /**
     * Create a new ResultSet object by its associated rowSource.
     *
     * @return Generic ResultSet object
     */
    ResultSet newResultSet() throws SQLException {
        // The new set wraps the same row source, so both share its position and state.
        return this.connection.createClassFactory().createResultSet(this.rowSource, this.connection);
    }

    QueryResult getRowSource() {
        return this.rowSource;
    }

    /**
     * Runs from initialize before any read. findColumn depends on columnIndexMap and columnCount
     * being filled here. A null column array gives columnCount 0, and then every index and label
     * lookup fails.
     */
    private void buildColumnIndex() throws SQLException {
        this.columnIndexMap = new Hashtable<>();
        ColumnInfo2[] columnInfos = null;

        try {
            //Build the index map
            columnInfos = this.rowSource.getColumns();
            this.columnCount = columnInfos == null ? 0 : columnInfos.length;

            //The first column with a given name wins, so leftmost columns stay referenceable.
            for (int k = 0; k < this.columnCount; k++) {
                // Labels are lower-cased here and in findColumn, so name lookup is
                // case-insensitive. A null label throws, and initialize reports that as a
                // DataException.
                String colName = columnInfos[k].getLabel().toLowerCase();
                // With duplicate labels only the first (leftmost) index is stored. For labels
                // "ID","Name","id" the key "id" maps to 0, so findColumn("ID") returns 1 and the
                // third column is reachable only by index.
                if (!this.columnIndexMap.containsKey(colName)) {
                    this.columnIndexMap.put(colName, k); //zero-based
                }
            }

        } catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    /**
     * Single funnel for every typed getter. It takes a 1-based index, reads position columnIndex -
     * 1, and resets wasNull on each call. Only a null result sets wasNull again. A sqlType of -99
     * means the caller wants the column's own type.
     */
    private Object getColumnValue(int columnIndex, int sqlType) throws SQLException {
        if (columnIndex <= 0 || columnIndex > this.columnCount) {
            // Index out of range: The index must be between 1 and {0}.
            throw new DataException(Messages2.format("Index out of range: The index must be between 1 and {0}.", this.columnCount));
        }

        try {
            this.wasNull = false;
            Object v = null;

            // Pending values set through the update methods take priority over the row source.
            // This lets a read after updateX and before updateRow see the new value. refreshCursor
            // clears these values on every cursor move.
            if (this.rowCursor.hasRowUpdates()) {
                //Get the pending value from the RowUpdater
                v = this.rowCursor.getRowUpdate().getValue(columnIndex - 1, sqlType);
            } else {
                if (sqlType == -99) {
                    v = this.rowSource.getObject(columnIndex - 1);
                } else {
                    v = this.rowSource.getValue(columnIndex - 1, sqlType);
                }
            }

            // The type is resolved after the value is fetched. For -99 the raw object comes from
            // getObject, and the column's declared type then picks the conversion branch below. If
            // the index is past the column array, sqlType stays -99 and no conversion runs.
            if (sqlType == -99) {
                //Change the sqlType based on the column definition
                ColumnInfo2[] columnInfos = this.rowSource.getColumns();
                if (columnInfos != null && columnIndex - 1 < columnInfos.length) {
                    sqlType = columnInfos[columnIndex -1].getSqlType();
                }
            }

            //Data conversion based on the sqlType
            switch (sqlType) {
                // An OTHER column is converted only when its type name is "UUID", compared
                // case-insensitively. For any other type name the value becomes null, so wasNull
                // is reported as true even when the source held data.
                case Types.OTHER:
                    ColumnInfo2[] columnInfos = this.rowSource.getColumns();

                    if (columnInfos != null && columnIndex - 1 < columnInfos.length) {
                        String sqlTypeName = columnInfos[columnIndex - 1].getTypeName();
                        // toUuid accepts a 16-byte array or a String. A string that does not parse
                        // makes UUID.fromString throw, and that surfaces as a DataException from
                        // the catch below.
                        if (sqlTypeName != null && sqlTypeName.equalsIgnoreCase("UUID")) {
                            v = this.toUuid(v);
                        } else {
                            v = null;
                        }
                    }
                    break;

                case Types.VARCHAR:
                    if (!(v instanceof String)) { //Not a string value
                        v = this.toStringValue(v);
                    }
                    break;

                case Types.DATE:
                    v = this.toDate(v);
                    break;

                case Types.TIME:
                    v = this.toTime(v);
                    break;

                case Types.TIMESTAMP:
                    v = this.toTimestamp(v);
                    break;
            }

            // Only a null after conversion counts as SQL NULL. The date, time and timestamp
            // converters return fixed fallback values instead of null for unrecognised objects, so
            // those reads never set wasNull.
            if (v == null) {
                this.wasNull = true;
            }

            return v;

        } catch (Exception ex) {
            // Any failure here, including a ClassCastException from the typed getters' casts being
            // absent here, is rethrown as DataException built from the original message.
            throw new DataException(ServiceException.messageOf(ex));
        }
    }



    /**
     * Null stays null. Context3, Timestamp and other dates are converted. Any other object raises
     * an error.
     */
    private Timestamp toTimestamp(Object v) throws FunctionException {
        if (v == null) { //Data is null
            return null;

        } else if (v instanceof Context3) { //Data is represented with Context3
            Context3 dt = (Context3) v;
            return new Timestamp(dt.toDate().getTime());

        } else if (v instanceof Timestamp) {
            return (Timestamp) v;

        } else if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }

        throw new IllegalArgumentException("Cannot convert " + v.getClass().getName() + " to Timestamp.");
    }

    /**
     * An unrecognised object yields Date(0) rather than null, so the caller cannot tell it from
     * real data through wasNull.
     */
    private Date toDate(Object v) throws FunctionException {
        if (v == null) { //Data is null
            return null;

        } else if (v instanceof Context3) { //Data is represented with Context3
            Context3 dt = (Context3) v;
            return new Date(dt.toDate().getTime());

        } else if (v instanceof java.util.Date) {
            return new Date(((java.util.Date) v).getTime());
        }

        //Default value to be returned
        return new Date(0);
    }

    /**
     * Context3 is turned into epoch milliseconds from its getTicks() value. Unrecognised objects
     * yield Time(0).
     */
    private Time toTime(Object v) throws FunctionException {
        if (v == null) { //Data is null
            return null;

        } else if (v instanceof Context3) { //Data is represented with Context3
            Context3 dt = (Context3) v;
            // The result depends on the tick count alone, so date and time components both
            // contribute to the millisecond value.
            return new Time((dt.getTicks() - 621355968000000000L) / 10000);

        } else if (v instanceof Time) {
            return (Time) v;
        }

        //Default value to be returned
        return new Time(0);
    }

    /**
     * Reads the 16 bytes big-endian: bytes 0-7 form the most significant half and bytes 8-15 the
     * least. Arrays of any other length, and other types, yield null.
     */
    private UUID toUuid(Object v) throws FunctionException {
        if (v == null) {
            return null;

        } else if (v instanceof byte[] && ((byte[]) v).length == 16) {
            byte[] b = (byte[]) v;

            // Each mask removes the sign extension from widening a byte to long. Without it, byte
            // 0x80 would become 0xFFFFFFFFFFFFFF80 and overwrite the higher bytes in the OR.
            long msb = (((long) b[0] << 56) & 0xFF00000000000000L)
                    | (((long) b[1] << 48) & 0xFF000000000000L)
                    | (((long) b[2] << 40) & 0xFF0000000000L)
                    | (((long) b[3] << 32) & 0xFF00000000L)
                    | (((long) b[4] << 24) & 0xFF000000L)
                    | (((long) b[5] << 16) & 0xFF0000L)
                    | (((long) b[6] << 8) & 0xFF00L)
                    | (long) b[7] & 0xFFL;

            long lsb = (((long) b[8] << 56) & 0xFF00000000000000L)
                    | (((long) b[9] << 48) & 0xFF000000000000L)
                    | (((long) b[10] << 40) & 0xFF0000000000L)
                    | (((long) b[11] << 32) & 0xFF00000000L)
                    | (((long) b[12] << 24) & 0xFF000000L)
                    | (((long) b[13] << 16) & 0xFF0000L)
                    | (((long) b[14] << 8) & 0xFF00L)
                    | (long) b[15] & 0xFFL;

            return new UUID(msb, lsb);

        } else if (v instanceof String) {
            return UUID.fromString((String) v);
        }

        return null;
    }

    /**
     * An empty string is treated as no data and returns null. Byte arrays are returned as-is, and
     * anything else goes through its toString form into StringUtil4.toBytes.
     */
    private byte[] toBytes(Object v) throws SQLException {
        byte[] b;
        if (v == null || v.equals("")) {
            b = null;
        } else if (v instanceof byte[]) {
            b = (byte[]) v;
        } else {
            String s = v.toString();
            b = StringUtil4.toBytes(s);
        }
        return b;
    }

    /**
     * Non-string values use String.valueOf, so numbers, dates and other objects come back in their
     * toString form.
     */
    private String toStringValue(Object v) throws FunctionException {
        if (v == null) {
            return null;
        }

        if (v instanceof String) {
            return (String) v;
        }

        String s = String.valueOf(v);

        return s;
    }

    /**
     * Clear the pending values of the current row after the cursor moves.
     */
    private void refreshCursor() {
        // Called after every successful cursor move so that staged values from one row are never
        // applied to another.
        this.rowCursor.clearNewValues();
    }

    /**
     * Set value into a column for update in the current row.
     *
     * @param columnIndex
     * @param value
     * @param type
     * @throws SQLException
     */
    private void setColumnValue(int columnIndex, Object value, int type) throws SQLException {
        //First check if the resultset is updatable
        if (this.columns == null) {
            // Not support the data type.
            throw new DataException(Messages2.format("Not support the data type."));
        }

        // Rejects both negative indexes and indexes at or past the array length before
        // this.columns is dereferenced.
        if (-1 >= columnIndex || columnIndex >= this.columns.length) {
            //Index out of range: The index must be between 1 and {0}.
            throw new DataException(Messages2.format("Index out of range: The index must be between 1 and {0}.", this.columns.length + 1));
        }

        ColumnInfo2 ce = this.columns[columnIndex];
        // Read-only columns are refused before any type handling, so no pending value is stored
        // for them.
        if (ce.isReadOnly()) {
            //Column [{0}] could not be updated. This column is read-only.
            throw new DataException(Messages2.format("Column [{0}] could not be updated. This column is read-only.", ce.getName()));
        }

        // updateObject passes JAVA_OBJECT and the concrete Java class chooses the SQL type. Any
        // class not listed, such as byte[] or UUID, is refused. A null value maps to Types.NULL,
        // the same as updateNull.
        if (type == Types.JAVA_OBJECT) {
            if (value == null) {
                type = Types.NULL;

            } else if (value instanceof Boolean) {
                type = Types.BOOLEAN;

            } else if (value instanceof Byte) {
                type = Types.TINYINT;

            } else if (value instanceof Short) {
                type = Types.SMALLINT;

            } else if (value instanceof Integer) {
                type = Types.INTEGER;

            } else if (value instanceof Long) {
                type = Types.BIGINT;

            } else if (value instanceof Double) {
                type = Types.DOUBLE;

            } else if (value instanceof Float) {
                type = Types.FLOAT;

            } else if (value instanceof Date) {
                type = Types.DATE;

            } else if (value instanceof Time) {
                type = Types.TIME;

            } else if (value instanceof Timestamp) {
                type = Types.TIMESTAMP;

            } else if (value instanceof BigDecimal) {
                type = Types.DECIMAL;

            } else if (value instanceof String) {
                type = Types.VARCHAR;

            } else {
                // Not support the data type.
                throw new DataException(Messages2.format("Not support the data type."));
            }
        }

        //Some value needs to be converted to internal type
        switch (type) {
            // Dates are stored internally as Context3. The deprecated getters are passed through
            // unchanged, so the year is an offset from 1900 and the month is zero-based. For
            // example, the twelfth month of year 1900 + 99 passes 99, 11 and the day of month.
            case Types.DATE: {
                Date date = (Date) value;
                value = new Context3(date.getYear(), date.getMonth(), date.getDate());
                break;
            }

            // Only the clock fields are carried over. Year, month and day are passed as 0, so any
            // date part of the Time value is dropped.
            case Types.TIME: {
                Time time = (Time) value;
                value = new Context3(0, 0, 0, time.getHours(), time.getMinutes(),
                        time.getSeconds());
                break;
            }

            // A Timestamp keeps its nanosecond field as the last Context3 argument, and year and
            // month follow the same 1900-offset and zero-based rules as DATE.
            case Types.TIMESTAMP: {
                Timestamp timestamp = (Timestamp) value;
                value = new Context3(timestamp.getYear(), timestamp.getMonth(),
                        timestamp.getDate(), timestamp.getHours(), timestamp.getMinutes(),
                        timestamp.getSeconds(), timestamp.getNanos());
                break;
            }
        }

        // The value is only staged in the RowUpdater. Nothing reaches storage until updateRow, and
        // a cursor move discards it through refreshCursor.
        this.rowCursor.setValue(columnIndex, value);
    }

    /**
     * Check if row editing can be performed
     *
     * @throws SQLException
     */
    private void checkUpdatable() throws SQLException {
        //Check row index to see if it is in current row
        if (this.rowCursor.getRow() < 0) {
            //You must iterate through the result set and call the next() method before reading from it.
            throw new DataException(Messages2.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        //Check query to see if it contains only one table from a database
        SqlStatement query = this.statement.getStatement().getQuery();
        // A statement with no parsed query, or a query that is not a select, leaves expr null and
        // is refused below.
        AbstractSelectQuery expr = (query == null) ? null : query.getSelectQuery();

        if (expr == null) {
            //The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table.
            throw new DataException(Messages2.format("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."));
        }

        if (expr.getTable() == null) {
            //The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table.
            throw new DataException(Messages2.format("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."));
        }

        if (expr.hasFunctions()) {
            //The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table.
            throw new DataException(Messages2.format("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."));
        }

        //Check database connection
        if (this.getDataConnection() == null) {
            //The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table.
            throw new DataException(Messages2.format("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."));
        }

        //Check ColumnInfo
        if (this.columns == null) {
            //The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table.
            throw new DataException(Messages2.format("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."));
        }
    }
}
