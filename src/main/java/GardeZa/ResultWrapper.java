/*
 * Cursor adapter whose every call reaches a DataCursor, except that a null value read from a
 * column is allowed only when the cursor's settings define a "null:<column name>" property;
 * otherwise KeyNotFoundException is thrown with the column name.
 */
package GardeZa;

final class ResultWrapper implements ResultCursor {
    private DataCursor delegate;

    public ResultWrapper(DataCursor delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() throws Exception {
        return this.delegate.hasNext();
    }

    @Override
    public boolean isOpen() throws Exception {
        return this.delegate.isOpen();
    }

    @Override
    public boolean moveTo(int newRow) throws Exception {
        return this.delegate.moveTo(newRow);
    }

    @Override
    public void close() throws Exception {
        this.delegate.close();
    }

    @Override
    public Column[] getRows() throws Exception {
        return this.delegate.getRows();
    }

    @Override
    public Object getObject(int colIndex) throws Exception {
        // The column's getType() value is passed as the second argument of getValueAt, so a null
        // result goes through the same null check.
        return this.getValueAt(colIndex, this.delegate.getRows()[colIndex].getType());
    }

    @Override
    public Object getValueAt(int colIndex, int rowIndex) throws Exception {
        Object o = this.delegate.getValueAt(colIndex, rowIndex);
        if (o == null) {
            this.validateColumn(colIndex);
        }

        return o;
    }

    @Override
    public int getRowCount() {
        return this.delegate.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return this.delegate.getColumnCount();
    }

    @Override
    public void setListener(Action2 l) {
        this.delegate.setListener(l);
    }

    private void validateColumn(int colIndex) throws Exception {
        ConnectionSettings4 cfg = this.delegate.getSettings();
        String colName = this.delegate.getRows()[colIndex].getName();
        // Only the key's presence matters: any non-null property value permits nulls for that
        // column.
        if (cfg.getProperty("null:" + colName) == null) {
            throw new KeyNotFoundException(colName);
        }
    }
}
