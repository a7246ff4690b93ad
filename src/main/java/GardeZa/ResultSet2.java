package GardeZa;

import java.util.List;

/**
 * Cursor over rows held in memory, one ConnectionSettings4 per row. A value is read by its
 * column's name and converted to the type asked for; a value the row does not hold is null.
 */
class ResultSet2 implements DataCursor {
    private Column[] columns;
    private List<ConnectionSettings4> rows;
    private DataTypeConverter converter;
    private int rowIndex = -1;

    public ResultSet2(Column[] columns, List<ConnectionSettings4> rows, DataTypeConverter converter) {
        this.columns = columns;
        this.rows = rows;
        this.converter = converter;
    }

    /**
     * Moves back one row; false on the first row.
     */
    @Override
    public boolean hasNext() throws Exception {
        if (rows == null) {
            return false;
        }
        if (rowIndex > 0) {
            --rowIndex;
            return true;
        }
        return false;
    }

    @Override
    public boolean isOpen() throws Exception {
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
     * index is the row to stand on; -1 means before the first row.
     */
    @Override
    public boolean moveTo(int index) throws Exception {
        if (rows == null || index < -1 || index >= rows.size()) {
            return false;
        }
        rowIndex = index;
        return true;
    }

    /**
     * The row list may be shared with its owner (a virtual table keeps its rows), so it is let go
     * of here, not cleared.
     */
    @Override
    public void close() throws Exception {
        rows = null;
        rowIndex = -1;
    }

    @Override
    public Column[] getRows() throws Exception {
        return columns;
    }

    @Override
    public Object getObject(int index) throws Exception {
        return getValueAt(index, columns[index].getSqlType());
    }

    @Override
    public Object getValueAt(int index, int type) throws Exception {
        Column column = columns[index];
        String value = getSettings().getValue(column.getName());
        return converter.convert(value, type, column.getScale());
    }

    /**
     * The number of columns.
     */
    @Override
    public int getRowCount() {
        return columns.length;
    }

    /**
     * -1: these rows come from a query, nothing was updated.
     */
    @Override
    public int getColumnCount() {
        return -1;
    }

    /**
     * The rows are all in memory from the start, so no fetch ever happens to tell a listener of.
     */
    @Override
    public void setListener(Action2 listener) {
    }

    @Override
    public ConnectionSettings4 getSettings() throws Exception {
        if (rows == null || rowIndex == -1) {
            return null;
        }
        return rows.get(rowIndex);
    }
}
