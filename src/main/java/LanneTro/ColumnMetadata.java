/*
 * Answers result-set metadata questions about a fixed array of ColumnInfo2 descriptions, with
 * columns numbered from 1. Most answers come straight from the matching ColumnInfo2, and several
 * are constants. The column name also consults the owning statement's select list, and the
 * precision consults a connection property.
 */
package LanneTro;

import java.sql.SQLException;

public class ColumnMetadata {
    /**
     * These are the values isNullable returns; columnNullableUnknown is never returned by it.
     */
    public static final int columnNoNulls = 0;
    public static final int columnNullable = 1;
    public static final int columnNullableUnknown = 2;
    public static final int METADATA_CALL_INFO = 5;
    /**
     * The array is indexed from 0, so every accessor subtracts 1. A column of 0, or one above the
     * count, raises ArrayIndexOutOfBoundsException.
     */
    private ColumnInfo2[] columns;
    private BaseConnection connection;
    /**
     * May be null, and then getColumnName uses the ColumnInfo2 names only.
     */
    private AbstractStatement owner;

    public ColumnMetadata(BaseConnection connection, ColumnInfo2[] columns, AbstractStatement statement) {
        this.connection = connection;
        this.columns = columns;
        this.owner = statement;
    }

    public int getColumnCount() throws SQLException {
        // A null array counts as zero columns.
        return this.columns != null ? this.columns.length : 0;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return this.columns[column - 1].isAutoIncrement();
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return true;
    }

    public boolean isSearchable(int column) throws SQLException {
        return false;
    }

    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    public int isNullable(int column) throws SQLException {
        // Maps the boolean to columnNullable (1) or columnNoNulls (0).
        return this.columns[column - 1].isNullable() ? 1 : 0;
    }

    public boolean isSigned(int column) throws SQLException {
        return false;
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return this.columns[column - 1].getDisplaySize();
    }

    public String getColumnLabel(int column) throws SQLException {
        String columnLabel = this.columns[column - 1].getLabel();
        // A null or empty label falls back to getColumnName, which may itself return the label for
        // some select entries.
        if (columnLabel == null || columnLabel.length() <= 0) {
            columnLabel = getColumnName(column);
        }
        return columnLabel;
    }

    public String getColumnName(int column) throws SQLException {
        if (this.owner != null) {
            // The select-list entry at the same position decides. FunctionCall2, ValueHolder and
            // ReferenceNode entries answer with the column label instead of the stored name.
            QualifiedObject obj = (QualifiedObject) this.owner.getSelectColumns().get(column - 1);
            if ((obj instanceof FunctionCall2) || (obj instanceof ValueHolder) || (obj instanceof ReferenceNode)) {
                return this.columns[column - 1].getLabel();
            }
        }
        return this.columns[column - 1].getName();
    }

    public String getSchemaName(int column) throws SQLException {
        return this.columns[column - 1].getSchemaName();
    }

    public int getPrecision(int column) throws SQLException {
        int precision = this.columns[column - 1].getPrecision();
        // Only columns whose type code is 4 are affected. The integerprecision property replaces
        // the stored precision unless it is -1, which is also the default passed in; for example,
        // stored 10 and property 11 give 11.
        if (4 == getColumnType(column)) {
            int temp = this.connection.getDataConnection().getIntProperty("integerprecision", -1);
            if (-1 != temp) {
                precision = temp;
            }
        }
        return precision;
    }

    public int getScale(int column) throws SQLException {
        return this.columns[column - 1].getScale();
    }

    public String getTableName(int column) throws SQLException {
        return this.columns[column - 1].getTableName();
    }

    public String getCatalogName(int column) throws SQLException {
        return this.columns[column - 1].getCatalogName();
    }

    public String getColumnClassName(int column) throws SQLException {
        return ColumnFactory.javaClassForType(getColumnType(column));
    }

    public int getColumnType(int column) throws SQLException {
        return this.columns[column - 1].getType();
    }

    public String getColumnTypeName(int column) throws SQLException {
        return this.columns[column - 1].getTypeName();
    }

    public boolean isReadOnly(int column) throws SQLException {
        return this.columns[column - 1].isReadOnly();
    }

    public boolean isWritable(int column) throws SQLException {
        // Follows isSearchable, so it is always false here.
        return isSearchable(column);
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> cls) throws SQLException {
        // Returns null for any class instead of an unwrapped object.
        return null;
    }

    public boolean isWrapperFor(Class<?> cls) throws SQLException {
        return false;
    }
}
