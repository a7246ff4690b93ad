/*
 * Holds a kind and fixed arrays of row and column handlers, with index-checked access to each. The
 * counts come straight from the array lengths, so both arrays must be non-null.
 */
package LanneTro;

/**
 * Holds tuple descriptor of column
 * <p>
 */
class TupleDescriptor {
    private ChannelHandler[] rows;
    private ChannelHandler[] columns;
    private int kind;
    private int width;

    public TupleDescriptor(int kind, ChannelHandler[] rows, ChannelHandler[] columns) {
        this.rows = rows;
        this.columns = columns;
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public int getRowCount() {
        return rows.length;
    }

    public ChannelHandler getColumn(int columnIndex) throws DataException {
        ChannelHandler column = null;
        // Valid indexes run from 0 to count minus one; with 3 columns, an index of 3 or -1 throws
        // DataException code 3.
        if (columnIndex > -1 && columnIndex < getColumnCount()) {
            column = columns[columnIndex];
        } else {
            throw new DataException(3,
                    Messages.format("The index '{0}' is out of range.", columnIndex));
        }
        return column;
    }

    public ChannelHandler getRow(int rowIndex) throws DataException {
        ChannelHandler row = null;
        // Rows use the same range check as columns.
        if (rowIndex > -1 && rowIndex < getRowCount()) {
            row = rows[rowIndex];
        } else {
            throw new DataException(3,
                    Messages.format("The index '{0}' is out of range.", rowIndex));
        }
        return row;
    }
}
