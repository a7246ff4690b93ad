/*
 * Supplies JDBC-style parameter metadata for a procedure, reading names, types, precision, scale,
 * nullability and direction from a ProcedureColumnList. Callers pass 1-based parameter indexes,
 * which are checked against the current count and shifted to 0-based positions in the column list.
 * ApiException2 failures from the list are reported as GeneralSqlException. Separately, it keeps
 * an array of declared types that setDeclaredType fills and getDeclaredType reads; this array is
 * reallocated whenever the parameter count changes.
 */
package GardeZa;

import java.sql.SQLException;

public abstract class ParameterMetaDataBase {
    /**
     * Number of exposed parameters; starts at the column list size and can be lowered by
     * setParameterCount.
     */
    private int paramCount;
    /**
     * Declared type per parameter, 0 meaning not set; cleared whenever the count changes.
     */
    private int[] paramTypes;
    ProcedureColumnList metaSource;

    public ParameterMetaDataBase(ProcedureColumnList metaSource) {
        this.metaSource = null;
        this.metaSource = metaSource;
        this.paramCount = metaSource.size();
        this.paramTypes = new int[this.paramCount];
    }

    public String getParameterClassName(int param) throws SQLException {
        this.checkParameterIndex(param);
        // Uses the type from the column list, not the declared type.
        int declaredType = this.getParameterType(param);
        return NameNormalizer.javaClassNameForType(declaredType);
    }

    public int getParameterCount() throws SQLException {
        return this.paramCount;
    }

    public int getParameterMode(int param) throws SQLException {
        this.checkParameterIndex(param);

        try {
            int paramType = this.metaSource.getDirection(param - 1);
            // A direction of 4 maps to mode 4 (parameterModeOut); any other to 1
            // (parameterModeIn), so in-out parameters are reported as plain input.
            return paramType != 4 ? 1 : 4;
        } catch (ApiException2 e) {
            throw new GeneralSqlException(e.getMessage());
        }
    }

    public String getParameterName(int param) throws SQLException {
        this.checkParameterIndex(param);

        try {
            return this.metaSource.getColumnName(param - 1);
        } catch (Exception e) {
            throw new GeneralSqlException(e.getMessage());
        }
    }

    public int getParameterType(int param) throws SQLException {
        this.checkParameterIndex(param);

        int paramType;
        try {
            paramType = this.metaSource.getType(param - 1);
        } catch (ApiException2 e) {
            throw new GeneralSqlException(e.getMessage());
        }

        return paramType;
    }

    public String getParameterTypeName(int param) throws SQLException {
        this.checkParameterIndex(param);
        int declaredType = this.getParameterType(param);

        try {
            return NameNormalizer.sqlTypeName(declaredType);
        } catch (ApiException2 e) {
            throw new GeneralSqlException(ErrorUtil.getMessage(e));
        }
    }

    public int getPrecision(int param) throws SQLException {
        this.checkParameterIndex(param);

        try {
            return this.metaSource.getPrecision(param - 1);
        } catch (ApiException2 e) {
            throw new GeneralSqlException(e.getMessage());
        }
    }

    public int getScale(int param) throws SQLException {
        this.checkParameterIndex(param);

        try {
            return this.metaSource.getScale(param - 1);
        } catch (ApiException2 e) {
            throw new GeneralSqlException(e.getMessage());
        }
    }

    public int isNullable(int param) throws SQLException {
        this.checkParameterIndex(param);

        try {
            // Returns 1 (parameterNullable) or 0 (parameterNoNulls).
            return this.metaSource.isNullable(param - 1) ? 1 : 0;
        } catch (ApiException2 e) {
            throw new GeneralSqlException(e.getMessage());
        }
    }

    public boolean isSigned(int param) throws SQLException {
        return false;
    }

    public boolean isWrapperFor(Class<?> param) throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> param) throws SQLException {
        return null;
    }

    void setParameterCount(int count) throws SQLException {
        // With three columns, counts 0 to 3 are accepted and 4 throws; accepted counts discard any
        // declared types already set.
        if(count >= 0 && count <= this.metaSource.size()) {
            this.paramCount = count;
            this.paramTypes = new int[count];
        } else {
            throw new GeneralSqlException(ErrorFactory2.formatMessage("Procedure may have at most {0} parameters.", new Object[]{Integer.valueOf(this.metaSource.size())}));
        }
    }

    int getDeclaredType(int param) throws SQLException {
        this.checkParameterIndex(param);
        // An unset type (0) is reported as 12, java.sql.Types.VARCHAR.
        return this.paramTypes[param - 1] == 0?12:this.paramTypes[param - 1];
    }

    void setDeclaredType(int param, int declaredType) throws SQLException {
        this.checkParameterIndex(param);
        this.paramTypes[param - 1] = declaredType;
    }

    void checkParameterIndex(int param) throws SQLException {
        int paramCount = this.getParameterCount();
        // Index 0 passes this check, so callers see the range 0 to the current count.
        if(param < 0 || param > paramCount) {
            throw new GeneralSqlException(ErrorFactory2.formatMessage("Index [{0}] in the parameter metadata is out of range.", new Object[]{Integer.valueOf(param)}));
        }
    }
}
