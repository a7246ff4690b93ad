/*
 * Reports JDBC parameter metadata by delegating to a ParameterSet. The 1-based JDBC index is
 * turned into the set's 0-based index, and a FunctionException is rethrown as DataException with
 * its message. Every per-parameter getter first runs checkParamIndex against the current count.
 * That count starts at the set's size and can be lowered through setParameterCount. JDBC types
 * recorded by setParamJdbcType live in a separate array, where 0 means none was recorded.
 */
package LanneTro;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

public abstract class CallableParameterMetaData {
    ParameterSet procedure = null;

    // Number of procedure parameters
    private int paramCount;

    // JDBC types set for the parameters; 0 means not set
    private int[] paramJdbcTypes;

    public CallableParameterMetaData(ParameterSet p) {
        procedure = p;
        paramCount = p.size();

        // One slot per parameter, all starting at 0, so getParamJdbcType reports VARCHAR until a
        // type is set.
        paramJdbcTypes = new int[paramCount];
    }

    public String getParameterClassName(int index)
            throws SQLException {
        checkParamIndex(index);
        // Maps the SQL type from getParameterType to a Java class name, so a failed type lookup
        // there already surfaces as DataException.
        return ColumnFactory.javaClassForType(this.getParameterType(index));
    }

    public int getParameterCount() 
        throws SQLException {
        return this.paramCount;
    }

    public int getParameterMode(int index) throws SQLException {
        checkParamIndex(index);

        try {
            // Only mode code 4 is reported as OUT; every other code maps to IN.
            if (procedure.getMode(index - 1) != 4) {
                return ParameterMetaData.parameterModeIn;
            }
            else {
                return ParameterMetaData.parameterModeOut;
            }

        }
        catch (FunctionException ex) {
            throw new DataException(ex.getMessage());
        }

    }

    public String getParameterName(int index) throws SQLException {
        checkParamIndex(index);
        try {
            return procedure.getName(index - 1);
        }
        catch (Exception ex) {
            throw new DataException(ex.getMessage());
        }
    }

    public int getParameterType(int index) throws SQLException {
        checkParamIndex(index);

        try {
            return procedure.getType(index - 1);
        }
        catch (FunctionException ex) {
            throw new DataException(ex.getMessage());
        }
    }

    public String getParameterTypeName(int index)
            throws SQLException {
        checkParamIndex(index);
        int type = getParameterType(index);

        try {
            return ColumnFactory.sqlTypeName(type);
        }
        catch (FunctionException ex) {
            // The message here comes from ServiceException.messageOf, not from getMessage as in
            // the other getters.
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    public int getPrecision(int index) throws SQLException {
        checkParamIndex(index);

        try {
            return procedure.getPrecision(index - 1);
        }
        catch (FunctionException ex) {
            throw new DataException(ex.getMessage());
        }
    }

    public int getScale(int index) throws SQLException {
        checkParamIndex(index);

        try {
            return procedure.getScale(index - 1);
        }
        catch (FunctionException ex) {
            throw new DataException(ex.getMessage());
        }
    }

    void setParameterCount(int count) throws SQLException {
        // The count may range from 0 up to the procedure's size. For example, with a 3-parameter
        // procedure, setParameterCount(2) makes index 3 fail checkParamIndex afterwards.
        if (count < 0 || count > procedure.size()) {
            throw new DataException(
                Messages2.format("Procedure may have at most {0} parameters.",
                                          procedure.size()));
        }
        this.paramCount = count;
        // Recreating the array discards every JDBC type recorded before, so all slots fall back to
        // the VARCHAR default.
        paramJdbcTypes = new int[count];
    }

    public int isNullable(int index)
            throws SQLException {
        checkParamIndex(index);

        try {
            return procedure.isNullable(index - 1) ? ParameterMetaData.parameterNullable
                                          : ParameterMetaData.parameterNoNulls;
        }
        catch (FunctionException ex) {
            throw new DataException(ex.getMessage());
        }
    }

    /**
     * Signedness is not reported.
     * 
     * @param index
     * @throws SQLException
     * @return always returns false
     */
    public boolean isSigned(int index) throws SQLException {
        return false;
    }

    int getParamJdbcType(int index) throws SQLException {
        checkParamIndex(index);
        // A 0 slot was never set, so VARCHAR is the fallback type.
        if (paramJdbcTypes[index - 1] == 0) {
            return Types.VARCHAR;
        }
        return paramJdbcTypes[index - 1];
    }

    void setParamJdbcType(int index, int jdbcType) throws SQLException {
        checkParamIndex(index);
        paramJdbcTypes[index - 1] = jdbcType;
    }

    void checkParamIndex(int index) throws SQLException {
        // Checks against getParameterCount, so the limit follows any later setParameterCount call.
        int paramCount = this.getParameterCount();
        if (index < 0 || index > paramCount) {
            throw new DataException(
                Messages2.format("Index [{0}] in the parameter metadata is out of "
                                          + "range.", index));
        }
    }

    /**
     * Wrapping is not supported: isWrapperFor always answers false and unwrap returns null.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }
}
