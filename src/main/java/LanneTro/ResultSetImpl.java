package LanneTro;

import java.util.List;

/**
 * Cursor over rows held in memory, one row of named properties per row, as the sys and
 * INFORMATION_SCHEMA tables build them. A value is read by its column's name and converted to the
 * type asked for; a value the row does not hold is null.
 */
class ResultSetImpl implements QueryResult {
    private ColumnInfo2[] columns;
    private List<? extends MetadataRow> rows;
    private TypeConverter converter;
    /**
     * -1 means the position is before the first row.
     */
    private int rowIndex = -1;

    public ResultSetImpl(ColumnInfo2[] columns, List<? extends MetadataRow> rows, TypeConverter converter) {
        this.columns = columns;
        this.rows = rows;
        this.converter = converter;
    }

    @Override
    public boolean next() throws Exception {
        if (rows == null) {
            return false;
        }
        if (rowIndex < rows.size() - 1) {
            ++rowIndex;
            return true;
        }
        return false;
    }

    /**
     * Moves back one row; false on the first row.
     */
    @Override
    public boolean previous() throws Exception {
        if (rows == null) {
            return false;
        }
        if (rowIndex > 0) {
            --rowIndex;
            return true;
        }
        return false;
    }

    /**
     * index is the row to stand on; -1 means before the first row.
     */
    @Override
    public boolean absolute(int index) throws Exception {
        if (rows == null || index < -1 || index >= rows.size()) {
            return false;
        }
        rowIndex = index;
        return true;
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public boolean hasRows() throws Exception {
        return rows != null && !rows.isEmpty();
    }

    /**
     * The row list may be shared with its owner (a sys table keeps its rows), so it is let go of
     * here, not cleared.
     */
    @Override
    public void close() throws Exception {
        rows = null;
        rowIndex = -1;
    }

    @Override
    public ColumnInfo2[] getColumns() throws Exception {
        return columns;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public Object getObject(int index) throws Exception {
        return getValue(index, columns[index].getDataType());
    }

    @Override
    public Object getValue(int index, int type) throws Exception {
        ColumnInfo2 column = columns[index];
        String value = rows.get(rowIndex).getStringProperty(column.getName());
        return converter.convert(value, type, column.getScale());
    }

    /**
     * -1: these rows come from a query, nothing was updated.
     */
    @Override
    public int getRowCount() {
        return -1;
    }

    /**
     * The rows are all in memory from the start, so no fetch ever happens to tell a listener of.
     */
    @Override
    public void setListener(Listener listener) {
    }

    @Override
    public void accept(Visitor visitor) {
    }
}
