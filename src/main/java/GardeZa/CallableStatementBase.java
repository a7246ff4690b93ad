/*
 * Implements callable-statement parameter handling on top of AbstractPreparedStatement for a
 * StoredProcedureStatement. Setters turn each input into a ParameterDeclaration, keyed by its
 * index digits or by its name, and appended to the statement's parameter list.
 * registerOutParameter uses lazily cached parameter metadata to check that the slot is an output
 * one, stores its declared type and adds an empty placeholder. Each execute variant then wraps the
 * current result as resultSet2, and the getters read output values from it by parameter name. So
 * output registration must come before execution, and reads must come after it.
 */
package GardeZa;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;

public abstract class CallableStatementBase
extends AbstractPreparedStatement {
    /**
     * Built on the first successful getParameterMetaData call and then kept for the life of the
     * statement. clearParameters does not reset it, so the object that received setDeclaredType
     * calls is still the one consulted after a parameter clear.
     */
    private ParameterMetaData parameterMetaData = null;
    /**
     * Output row that every supported getter reads. It is null until an execution yields a result.
     * clearParameters resets it to null, and so does an AbstractResultSet3-based result with no
     * row. Getters dereference it directly, so they need a prior execution that produced a row.
     */
    private ResultSet resultSet2 = null;
    /**
     * Upper-cased names already used by name-based setters or setNull. removeRecordedParameter
     * searches the parameter list only for names found here. clearParameters empties it together
     * with the parameters.
     */
    private HashSet<String> registeredNames = new HashSet<>();

    /**
     * Only forwards the SQL text and connection. Metadata and the output row are created later, on
     * demand.
     */
    public CallableStatementBase(String string, BaseConnection dbSession) throws SQLException {
        super(string, dbSession);
    }

    @Override
    public boolean execute() throws SQLException {
        // The statement runs first so that getCurrentResult inside loadResultSet sees this
        // execution's result. If loading then fails, the SQLException escapes and the boolean is
        // not returned, although the statement has already run.
        boolean executed = super.execute();
        this.loadResultSet();
        return executed;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Same ordering as execute: the ResultSet handed back is taken from super before
        // resultSet2 is replaced with the output row.
        ResultSet result = super.executeQuery();
        this.loadResultSet();
        return result;
    }

    @Override
    public int executeUpdate() throws SQLException {
        // Update executions go through the same output-row loading, so a procedure run through
        // executeUpdate still has its output parameters loaded when a current result exists.
        int result = super.executeUpdate();
        this.loadResultSet();
        return result;
    }

    public Array getArray(int parameterIndex) throws SQLException {
        // Both Array getters fail unconditionally with a SQLSyntaxException. So do the other
        // members below whose body is only a throw; none of them touches resultSet2 or the
        // parameter list.
        throw new SQLSyntaxException(ErrorFactory5.format("Array type parameters are not currently supported"));
    }

    public Array getArray(String parameterName) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Array type parameters are not currently supported"));
    }

    /**
     * Index-based getters share one pattern. markParameterType rejects an invalid index or a
     * non-output mode, parameterNameAt maps the 1-based index to its metadata name, and the column
     * with that name is read from resultSet2. For example, index 2 whose metadata name is TOTAL
     * reads column TOTAL.
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getBigDecimal(parameterName);
    }

    /**
     * The scale is passed straight to the result set overload; no rounding happens in this class.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getBigDecimal(parameterName, scale);
    }

    /**
     * Name-based getters resolve the name to an index, ignoring case, only for the mode check. The
     * column is then read with the caller's own spelling, not the metadata spelling.
     */
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getBigDecimal(parameterName);
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getBlob(parameterName);
    }

    public Blob getBlob(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getBlob(parameterName);
    }

    public boolean getBoolean(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getBoolean(parameterName);
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getBoolean(parameterName);
    }

    public byte getByte(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getByte(parameterName);
    }

    public byte getByte(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getByte(parameterName);
    }

    /**
     * Byte arrays can be set through setBytes but not read back: both getBytes overloads throw.
     */
    public byte[] getBytes(int parameterIndex) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    public Clob getClob(String parameterName) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    public Date getDate(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getDate(parameterName);
    }

    /**
     * The Calendar is handed to the result set for conversion; no zone arithmetic happens here on
     * reads.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getDate(parameterName, cal);
    }

    public Date getDate(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getDate(parameterName);
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getDate(parameterName, cal);
    }

    public double getDouble(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getDouble(parameterName);
    }

    public double getDouble(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getDouble(parameterName);
    }

    public float getFloat(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getFloat(parameterName);
    }

    public float getFloat(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getFloat(parameterName);
    }

    public int getInt(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getInt(parameterName);
    }

    public int getInt(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getInt(parameterName);
    }

    public long getLong(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getLong(parameterName);
    }

    public long getLong(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getLong(parameterName);
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    public NClob getNClob(String parameterName) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    /**
     * Routes to getString, so national-character values get the same checks and column lookup as
     * plain strings.
     */
    public String getNString(int parameterIndex) throws SQLException {
        return this.getString(parameterIndex);
    }

    public String getNString(String parameterName) throws SQLException {
        return this.getString(parameterName);
    }

    /**
     * Unlike the typed getters, the Java type of the value is chosen by getStoredProcObject from
     * the type declared at registration, not by the caller.
     */
    public Object getObject(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.getStoredProcObject(parameterName);
    }

    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    /**
     * Delegates to getStoredProcObject, which runs the same output-mode check again before
     * reading.
     */
    public Object getObject(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.getStoredProcObject(parameterName);
    }

    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        ProcedureColumnList meta;
        // Only a StoredProcedureStatement carries procedure parameters. Any other statement kind
        // fails here, on every call, before anything is cached.
        if (!(this.statement instanceof StoredProcedureStatement)) {
            throw new SQLSyntaxException(ErrorFactory5.format("No prepared statement to execute."));
        }
        try {
            // The column list is rebuilt on every call, even after the metadata is cached. A
            // failure in getProcedureParameters therefore still surfaces when the cached object
            // already exists.
            meta = new ProcedureColumnList(((StoredProcedureStatement)this.statement).getProcedureParameters());
        }
        catch (Exception e) {
            // Any exception, checked or unchecked, is reported as a SQLSyntaxException carrying
            // the formatted cause.
            throw new SQLSyntaxException(ExceptionFormatter.format(e));
        }
        // Only the first call that gets past the checks above creates the metadata, through the
        // connection's class factory. Later calls return that same object, so every
        // ParameterMetaDataBase cast in this class sees one shared instance.
        if (this.parameterMetaData == null) {
            this.parameterMetaData = this.connection.createClassFactory().createCallableParameterMetaData(meta);
        }
        return this.parameterMetaData;
    }

    public Ref getRef(int parameterIndex) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public Ref getRef(String parameterName) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public RowId getRowId(String parameterName) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public short getShort(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getShort(parameterName);
    }

    public short getShort(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getShort(parameterName);
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    /**
     * Reads the string form of the column. getStoredProcObject also uses this path for string
     * codes, for decimals and for codes it does not list.
     */
    public String getString(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getString(parameterName);
    }

    public String getString(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getString(parameterName);
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getTime(parameterName, cal);
    }

    public Time getTime(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getTime(parameterName);
    }

    public Time getTime(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getTime(parameterName);
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getTime(parameterName, cal);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getTimestamp(parameterName);
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        this.markParameterType(parameterIndex);
        String parameterName = this.parameterNameAt(parameterIndex);
        return this.resultSet2.getTimestamp(parameterName, cal);
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getTimestamp(parameterName, cal);
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        this.checkNamedOutParameter(parameterName);
        return this.resultSet2.getTimestamp(parameterName);
    }

    public URL getURL(int parameterIndex) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public URL getURL(String parameterName) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Whether the statement is closed depends on the connection's data connection, not on this
        // statement. A missing connection or data connection counts as closed; otherwise the
        // statement is closed exactly when the data connection is not open.
        AbstractCsvConnection session = this.connection == null ? null : this.connection.dataConnection;
        return session != null ? !session.isOpen() : true;
    }

    @Override
    public boolean isPoolable() throws SQLException {
        // isPoolable always returns false, and setPoolable throws instead of accepting the hint.
        return false;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    /**
     * The typeName here, and the scale in the next overload, are discarded; only sqlType is
     * stored.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        this.registerOutParameter(parameterIndex, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        this.registerOutParameter(parameterIndex, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        // The mode check runs first, so a non-output slot is rejected before its declared type is
        // changed or a placeholder is added.
        this.markParameterType(parameterIndex);
        ((ParameterMetaDataBase)this.getParameterMetaData()).setDeclaredType(parameterIndex, sqlType);
        // Once the declared type is stored, an empty placeholder declaration named after the
        // parameter is added to the statement's parameter list.
        this.toSqlType(parameterIndex);
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        this.registerOutParameter(parameterName, sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        this.registerOutParameter(parameterName, sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        // The name is resolved to its 1-based index, ignoring case, so named and positional
        // registration share one path. An unknown name throws before anything is registered.
        this.registerOutParameter(this.indexOfParameter(parameterName), sqlType);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("ASCII stream parameters are not currently supported"));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("ASCII stream parameters are not currently supported"));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("ASCII stream parameters are not currently supported"));
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("ASCII stream parameters are not currently supported"));
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("ASCII stream parameters are not currently supported"));
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("ASCII stream parameters are not currently supported"));
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        // Positional setters first validate the index against the metadata, then record the value
        // with a type code. Code 3 is also one of the declared codes that getStoredProcObject
        // turns into a BigDecimal.
        this.checkParameterIndex(parameterIndex);
        this.recordParameter(parameterIndex, x, 3);
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        // Name-based setters skip the index check: this class never matches the name against the
        // metadata. A name with no matching parameter is still recorded as a declaration.
        this.recordNamedParameter(parameterName, x, 3);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Binary stream parameters are not currently supported"));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Binary stream parameters are not currently supported"));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Binary stream parameters are not currently supported"));
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Binary stream parameters are not currently supported"));
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Binary stream parameters are not currently supported"));
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Binary stream parameters are not currently supported"));
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Blob type parameters are not currently supported"));
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Blob type parameters are not currently supported"));
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Blob type parameters are not currently supported"));
    }

    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Blob type parameters are not currently supported"));
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Blob type parameters are not currently supported"));
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        // 16 is also one of the declared codes that getStoredProcObject turns into a Boolean.
        this.recordParameter(parameterIndex, x, 16);
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        this.recordNamedParameter(parameterName, x, 16);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        // -6 is also one of the declared codes that getStoredProcObject reads through getInt, so a
        // byte output declared with it comes back as an Integer.
        this.recordParameter(parameterIndex, x, -6);
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        this.recordNamedParameter(parameterName, x, -6);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        // bytes are sent as the concatenation of their decimal values
        String value = "";
        byte[] byArray = x;
        int n = byArray.length;
        int n2 = 0;
        // Each byte is appended with String.valueOf, sign included, and no separator is written,
        // so {1, -2, 30} becomes "1-230" and an empty array records an empty string.
        while (n2 < n) {
            byte element = byArray[n2];
            value = value + String.valueOf(element);
            ++n2;
        }
        // -2 is also one of the declared codes for which getStoredProcObject throws.
        this.recordParameter(parameterIndex, value, -2);
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        // Same decimal concatenation as the positional overload, recorded under the name instead
        // of the index.
        String value = "";
        byte[] byArray = x;
        int n = byArray.length;
        int n2 = 0;
        while (n2 < n) {
            byte element = byArray[n2];
            value = value + String.valueOf(element);
            ++n2;
        }
        this.recordNamedParameter(parameterName, value, -2);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        this.recordParameter(parameterIndex, x, 91);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        // A copy adjusted into the Calendar's zone is recorded; the caller's Date is not changed.
        // The same holds for Time and Timestamp in the matching overloads below.
        this.recordParameter(parameterIndex, DateValue2.toSqlDate(x, cal), 91);
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        this.recordNamedParameter(parameterName, x, 91);
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        this.recordNamedParameter(parameterName, DateValue2.toSqlDate(x, cal), 91);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        this.recordParameter(parameterIndex, x, 8);
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        this.recordNamedParameter(parameterName, x, 8);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        this.recordParameter(parameterIndex, Float.valueOf(x), 6);
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        this.recordNamedParameter(parameterName, Float.valueOf(x), 6);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        this.recordParameter(parameterIndex, Integer.valueOf(x), 4);
    }

    public void setInt(String parameterName, int x) throws SQLException {
        this.recordNamedParameter(parameterName, x, 4);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        this.recordParameter(parameterIndex, x, -5);
    }

    public void setLong(String parameterName, long x) throws SQLException {
        this.recordNamedParameter(parameterName, x, -5);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Character stream parameters are not currently supported"));
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    public void setNClob(String parameterName, NClob value) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Clob type parameters are not currently supported"));
    }

    @Override
    public void setNString(int parameterIndex, String x) throws SQLException {
        // National strings reuse setString, so they are recorded with the same code 12 as plain
        // strings.
        this.setString(parameterIndex, x);
    }

    public void setNString(String parameterName, String x) throws SQLException {
        this.setString(parameterName, x);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        super.setNull(parameterIndex, sqlType, typeName);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        super.setNull(parameterIndex, sqlType);
    }

    public void setNull(String parameterName, int textType) throws SQLException {
        // A named null only logs and drops the earlier declaration of that name. No new
        // declaration is added, so afterwards the parameter is missing from the list rather than
        // bound to a null value.
        super.logParameter(parameterName, null, textType);
        this.removeRecordedParameter(parameterName);
    }

    public void setNull(String parameterName, int textType, String typeName) throws SQLException {
        // typeName is ignored, as is any extra information in the two-argument form.
        super.logParameter(parameterName, null, textType);
        this.removeRecordedParameter(parameterName);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
        // For a non-null x, targetSqlType and scale are both ignored; the single-argument
        // setObject takes the type from the class of x.
        if (x == null)
            this.setNull(parameterIndex, targetSqlType);
        else
            this.setObject(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        if (x == null)
            this.setNull(parameterIndex, targetSqlType);
        else
            this.setObject(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        // The SQL type comes from the runtime class of the value, so a null x throws
        // NullPointerException; the overloads taking a targetSqlType bind a null x as SQL NULL.
        this.recordParameter(parameterIndex, x, NameNormalizer.toSqlType(TypeCodes.forClass(x.getClass())));
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        this.recordNamedParameter(parameterName, x, NameNormalizer.toSqlType(TypeCodes.forClass(x.getClass())));
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        // For a non-null x targetSqlType is ignored; the type is derived from x's class.
        if (x == null)
            this.setNull(parameterName, targetSqlType);
        else
            this.recordNamedParameter(parameterName, x, NameNormalizer.toSqlType(TypeCodes.forClass(x.getClass())));
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        if (x == null)
            this.setNull(parameterName, targetSqlType);
        else
            this.recordNamedParameter(parameterName, x, NameNormalizer.toSqlType(TypeCodes.forClass(x.getClass())));
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        // 5 is the same code that, when declared for an output parameter, makes getObject return
        // an Integer.
        this.recordParameter(parameterIndex, x, 5);
    }

    public void setShort(String parameterName, short x) throws SQLException {
        this.recordNamedParameter(parameterName, x, 5);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        // 12 is also the code that addNullParameter gives output placeholders.
        this.recordParameter(parameterIndex, x, 12);
    }

    public void setString(String parameterName, String x) throws SQLException {
        this.recordNamedParameter(parameterName, x, 12);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        // The milliseconds of the Time go through a Timestamp so the Calendar adjustment written
        // for timestamps can be reused. The adjusted milliseconds then become a new Time, and the
        // Time passed in is not modified here.
        this.recordParameter(parameterIndex, new Time(DateValue2.toSqlTimestamp(new Timestamp(x.getTime()), cal).getTime()), 92);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        this.recordParameter(parameterIndex, x, 92);
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        this.recordNamedParameter(parameterName, new Time(DateValue2.toSqlTimestamp(new Timestamp(x.getTime()), cal).getTime()), 92);
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        this.recordNamedParameter(parameterName, x, 92);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        this.recordParameter(parameterIndex, DateValue2.toSqlTimestamp(x, cal), 93);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        this.checkParameterIndex(parameterIndex);
        this.recordParameter(parameterIndex, x, 93);
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        this.recordNamedParameter(parameterName, x, 93);
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        this.recordNamedParameter(parameterName, DateValue2.toSqlTimestamp(x, cal), 93);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        // Positional URLs are handled by the superclass, while the named form below throws, so the
        // two overloads behave differently.
        super.setURL(parameterIndex, x);
    }

    public void setURL(String parameterName, URL x) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
    }

    public boolean wasNull() throws SQLException {
        // Before any output row is loaded, or after it is released, wasNull reports false instead
        // of failing. Otherwise it reflects the last read made on resultSet2.
        return this.resultSet2 == null ? false : this.resultSet2.wasNull();
    }

    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // Both typed getObject overloads throw UnsupportedOperationException. It is unchecked and
        // not a SQLException, unlike the other unsupported members.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void clearParameters() throws SQLException {
        // Names are forgotten first, so later named setters add without searching the emptied
        // list. The output row is released last. Because closeOutputResultSet nulls the field in
        // its finally block, a close failure leaves no stale row, yet it still propagates after
        // the parameters are cleared.
        this.registeredNames.clear();
        super.clearParameters();
        this.closeOutputResultSet();
    }

    /**
     * Public, but it runs its own output-mode check, so callers other than getObject get the same
     * validation.
     */
    public Object getStoredProcObject(String name) throws SQLException {
        Object object;
        this.checkNamedOutParameter(name);
        // A SQL null returns null before the declared type is consulted. Even the codes that throw
        // below return null for a null value.
        if (this.resultSet2.getObject(name) == null) {
            return null;
        }
        int index = this.indexOfParameter(name);
        // Switches on the type stored by registerOutParameter for this index; any code not listed
        // falls back to the string form.
        switch (((ParameterMetaDataBase)this.getParameterMetaData()).getDeclaredType(index)) {
            // 12 is the code setString records and addNullParameter uses for placeholders. All
            // three codes here return the column as a String.
            case 12: 
            case 1: 
            case -1: {
                object = this.getString(name);
                break;
            }
            case 2: 
            case 3: {
                // Decimal outputs are parsed from their string form rather than read with
                // getBigDecimal. For example "12.50" becomes BigDecimal 12.50, an empty string
                // becomes 0, and text such as "abc" raises the bad-number error naming the
                // parameter.
                String bigDec = this.getString(name);
                if (bigDec == null) {
                    object = null;
                    break;
                }
                if (bigDec.length() == 0) {
                    object = new BigDecimal(0);
                    break;
                }
                try {
                    object = new BigDecimal(bigDec);
                }
                catch (NumberFormatException ex) {
                    throw new SQLSyntaxException(ErrorFactory5.format("Bad number format: [{0}].", name, name));
                }
                break;
            }
            // These three codes are the ones setInt, setShort and setByte record. All of them
            // yield an Integer from getInt.
            case 4: 
            case 5: 
            case -6: {
                object = this.getInt(name);
                break;
            }
            // -5, the code setLong records, yields a Long.
            case -5: {
                object = this.getLong(name);
                break;
            }
            case 91: {
                object = this.getDate(name);
                break;
            }
            case 93: {
                object = this.getTimestamp(name);
                break;
            }
            case 92: {
                object = this.getTime(name);
                break;
            }
            // 6, the code setFloat records, and 7 both yield a Float. Code 8, which setDouble
            // records, yields a Double just below.
            case 6: 
            case 7: {
                object = this.getFloat(name);
                break;
            }
            case 8: {
                object = this.getDouble(name);
                break;
            }
            // 16, the code setBoolean records, and -7 both yield a Boolean.
            case 16: 
            case -7: {
                object = this.getBoolean(name);
                break;
            }
            // -2 is the code setBytes records. It and the two codes beside it are refused,
            // consistent with both getBytes overloads throwing.
            case -2: 
            case -3: 
            case -4: {
                throw new SQLSyntaxException(ErrorFactory5.format("Feature is not supported."));
            }
            default: {
                object = this.getString(name);
            }
        }
        return object;
    }

    @Override
    protected int getDefaultGroupSize() {
        return 4;
    }

    /**
     * Positional values are declared under the index written in decimal, so index 3 becomes the
     * name "3". Logging and removeParameter run before the add, so the new declaration is the last
     * one appended.
     */
    private void recordParameter(int parameterIndex, Object value, int sqlType) {
        this.logParameter(parameterIndex, value, sqlType);
        this.removeParameter(parameterIndex);
        ParameterDeclaration declaredParameter = new ParameterDeclaration("" + parameterIndex, sqlType, value);
        this.statement.getParameters().add(declaredParameter);
    }

    /**
     * Named values are keyed by the caller's spelling. removeRecordedParameter runs before the
     * add, so its search cannot match and remove the declaration being added.
     */
    private void recordNamedParameter(String parameterName, Object value, int sqlType) {
        super.logParameter(parameterName, value, sqlType);
        this.removeRecordedParameter(parameterName);
        ParameterDeclaration declaredParameter = new ParameterDeclaration(parameterName, sqlType, value);
        this.statement.getParameters().add(declaredParameter);
    }

    private void toSqlType(int parameterIndex) throws SQLException {
        // Looks up the metadata name for the index and declares an output placeholder under it; no
        // value is converted here.
        String name = this.parameterNameAt(parameterIndex);
        this.addNullParameter(name);
    }

    // declares an output parameter placeholder with no value
    private void addNullParameter(String parameterName) throws SQLException {
        // The earlier entry is removed through removeParameter, using the index resolved again
        // from the name, not through removeRecordedParameter, so registeredNames is left
        // unchanged.
        super.logParameter(parameterName, null, 0);
        this.removeParameter(this.indexOfParameter(parameterName));
        // The placeholder always carries code 12 and a null value, whatever sqlType
        // registerOutParameter stored in the metadata.
        ParameterDeclaration nullParam = new ParameterDeclaration(parameterName, 12, 1, null);
        this.statement.getParameters().add(nullParam);
    }

    // drops an earlier declaration of the same name (case-insensitive) before it is set again
    private void removeRecordedParameter(String parameterName) {
        // Names are compared in upper case, so setting "total" after "TOTAL" replaces the first
        // declaration instead of adding a second one.
        String name = parameterName.toUpperCase();
        // The first use of a name skips the search. A positional or placeholder declaration with a
        // matching name is therefore not removed on that first call.
        if (this.registeredNames.contains(name)) {
            for (int i = 0; i < this.statement.getParameters().size(); ++i) {
                if (!this.statement.getParameters().get(i).getName().toUpperCase().equals(name)) continue;
                // Only the first matching declaration is removed. The break also prevents the loop
                // from continuing over indexes shifted by the removal.
                this.statement.getParameters().remove(i);
                break;
            }
        }
        // The name is added after the search, so it is the next use of this name that triggers a
        // search.
        this.registeredNames.add(name);
    }

    /**
     * Releases the cached output result set. The finally block nulls
     * the field even when close throws, so a failed close cannot leave a closed set behind for
     * getters.
     */
    private void closeOutputResultSet() throws SQLException {
        try {
            if (this.resultSet2 != null) {
                this.resultSet2.close();
            }
        }
        finally {
            this.resultSet2 = null;
        }
    }

    private void checkNamedOutParameter(String name) throws SQLException {
        // The name lookup runs first, so an unknown name fails with the not-found error before any
        // mode check.
        this.markParameterType(this.indexOfParameter(name));
    }

    private void markParameterType(int index) throws SQLException {
        this.checkParameterIndex(index);
        // Only mode code 4 is accepted. The check reads the cached metadata, so it works before
        // execution and does not need resultSet2.
        if (this.getParameterMetaData().getParameterMode(index) != 4) {
            throw new SQLSyntaxException(ErrorFactory5.format("Parameter at index [{0}] is not an output parameter.", index));
        }
    }

    /**
     * Delegates range checking to the metadata object, which also forces that object to be built
     * on first use.
     */
    private void checkParameterIndex(int index) throws SQLException {
        ((ParameterMetaDataBase)this.getParameterMetaData()).checkParameterIndex(index);
    }

    private int indexOfParameter(String parameterName) throws SQLException {
        ParameterMetaDataBase pMeta = (ParameterMetaDataBase)this.getParameterMetaData();
        // Both sides are lower-cased, so the match ignores case, and the not-found message shows
        // the lower-cased name.
        parameterName = parameterName.toLowerCase();
        int num = pMeta.getParameterCount();
        // Indexes are 1-based and the first match wins. For metadata names A, B, a, the name "A"
        // resolves to 1.
        for (int i = 1; i <= num; ++i) {
            String name = pMeta.getParameterName(i);
            if (!name.toLowerCase().equals(parameterName)) continue;
            return i;
        }
        throw new SQLSyntaxException(ErrorFactory5.format("No parameter named [{0}] was found.", parameterName));
    }

    private String parameterNameAt(int index) throws SQLException {
        // The index is validated before the name is read.
        this.checkParameterIndex(index);
        return ((ParameterMetaDataBase)this.getParameterMetaData()).getParameterName(index);
    }

    // wraps the current result so output parameters can be read by name
    private void loadResultSet() throws SQLException {
        // When there is no current result, the existing resultSet2, if any, is left in place.
        ResultCursor result = this.getCurrentResult();
        if (result == null) {
            return;
        }
        try {
            StatementFactory classFactory = this.connection.createClassFactory();
            if (result instanceof AbstractResultSet3) {
                // A duplicate of the cursor is wrapped, not the cursor itself, and the wrapper is
                // moved to its first row; the getters read only that row.
                this.resultSet2 = classFactory.createResultSet(((AbstractResultSet3)result).duplicate(), this.connection);
                if (!this.resultSet2.next()) {
                    // A result with no rows leaves no output row: the wrapper is closed and the
                    // field set to null.
                    this.closeOutputResultSet();
                }
            } else if (result instanceof RowValues) {
                this.resultSet2 = classFactory.createSPResultSet(result, this.connection);
            }
        }
        catch (Exception e) {
            // Failures in wrapping or advancing, checked or unchecked, surface as
            // SQLSyntaxException. The execute methods propagate them after the statement has
            // already run.
            throw new SQLSyntaxException(ExceptionFormatter.format(e));
        }
    }
}
