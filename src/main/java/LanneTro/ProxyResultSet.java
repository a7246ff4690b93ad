/*
 * Wraps a QueryResult, forwarding reads to it while running one callback after each row that next
 * finds and another on close. The failure callback is the close callback, called with false when
 * the row callback throws and with true on a normal close. Only forward movement is offered:
 * previous and absolute always return false.
 */
package LanneTro;

class ProxyResultSet implements QueryResult {

    private QueryResult delegate;

    private ObjectCallback onNext;

    private ObjectCallback onClose;

    private ObjectCallback onFailure;

    public ProxyResultSet(QueryResult delegate, ObjectCallback onNext,
        ObjectCallback onClose) throws Exception {
        this.delegate = delegate;
        this.onNext = onNext;
        this.onClose = onClose;
        onFailure = onClose;
    }

    private ProxyResultSet() {
    }

    @Override
    public boolean previous() throws Exception {
        return false;
    }

    @Override
    public boolean next() throws Exception {
        boolean hasRow = delegate.next();

        // onNext sees the delegate positioned on the new row and is skipped once next returns
        // false.
        try {
            if (hasRow && onNext != null) {
                onNext.handle(delegate);
            }
        } catch (Exception ee) {
            // Errors from the failure callback are dropped so the original error is the one
            // reported, wrapped in a FunctionException.
            try {
                if (onFailure != null) {
                    onFailure.handle(false);
                }
            } catch (Exception ee1) {
            }
            throw new FunctionException ("ProxyResultSet", ServiceException.messageOf(ee));
        }

        return hasRow;
    }

    @Override
    public boolean absolute (int row) throws Exception {
        return false;
    }

    @Override
    public void close() throws Exception {
        // onClose runs before the delegate closes; if it throws, delegate.close is not reached and
        // the error is rethrown as a FunctionException.
        try {
            if (onClose != null) {
                onClose.handle(true);
            }

            delegate.close();
        } catch (Exception ee) {
            throw new FunctionException ("ProxyResultSet", ServiceException.messageOf(ee));
        }
    }

    @Override
    public ColumnInfo2[] getColumnInfos() throws Exception {
        return delegate.getColumnInfos();
    }

    @Override
    public Object getObject(int columnIndex) throws Exception {
        return delegate.getObject(columnIndex);
    }

    @Override
    public Object getObjectOfType(int columnIndex, int sqlType)
        throws Exception {
        return delegate.getObjectOfType(columnIndex, sqlType);
    }

    @Override
    public int getRowCount() {
        return delegate.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return delegate.getColumnCount();
    }

    @Override
    public int getRowIndex() {
        return delegate.getRowIndex();
    }

    @Override
    public boolean hasRows() throws Exception {
        return delegate.hasRows();
    }

    @Override
    public void setListener(Listener listener) {
        delegate.setListener(listener);
    }

    @Override
    public void setListener(Visitor listener) {
        delegate.setListener(listener);
    }
}
