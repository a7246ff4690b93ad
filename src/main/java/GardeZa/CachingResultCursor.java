package GardeZa;

/**
 * Wraps a cursor, handing each row to onNext as it is read and true to onClose when the cursor is
 * closed. When onNext fails, onClose gets false instead (its own errors are ignored) and the error
 * is thrown on.
 */
class CachingResultCursor implements ResultCursor {

    private ResultCursor delegate;

    private ThrowingConsumer onNext;

    private ThrowingConsumer onClose;

    private ThrowingConsumer onFailure;

    public CachingResultCursor(ResultCursor delegate, ThrowingConsumer onNext,
        ThrowingConsumer onClose) throws Exception {
        this.delegate = delegate;
        this.onNext = onNext;
        this.onClose = onClose;
        // The failure callback is the close callback, given false.
        this.onFailure = onClose;
    }

    @Override
    public boolean hasNext() throws Exception {
        return false;
    }

    @Override
    public boolean isOpen() throws Exception {
        boolean hasRow = delegate.isOpen();

        try {
            if (hasRow && onNext != null) {
                onNext.accept(delegate);
            }
        } catch (Exception ee) {
            try {
                if (onFailure != null) {
                    onFailure.accept(Boolean.FALSE);
                }
            } catch (Exception ee1) {
            }
            throw new ApiException2("CachingResultCursor", ErrorUtil.messageOf(ee));
        }

        return hasRow;
    }

    @Override
    public boolean moveTo(int index) throws Exception {
        return false;
    }

    @Override
    public void close() throws Exception {
        // onClose runs before the wrapped cursor closes; if it throws, that cursor stays open.
        try {
            if (onClose != null) {
                onClose.accept(Boolean.TRUE);
            }

            delegate.close();
        } catch (Exception ee) {
            throw new ApiException2("CachingResultCursor", ErrorUtil.messageOf(ee));
        }
    }

    @Override
    public Column[] getRows() throws Exception {
        return delegate.getRows();
    }

    @Override
    public Object getObject(int index) throws Exception {
        return delegate.getObject(index);
    }

    @Override
    public Object getValueAt(int index, int type) throws Exception {
        return delegate.getValueAt(index, type);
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
    public void setListener(Action2 listener) {
        delegate.setListener(listener);
    }
}
