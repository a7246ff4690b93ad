package GardeZa;

/**
 * Cursor over the rows a statement returns: its columns, the values of the current row and the
 * number of rows it updated.
 */
public interface ResultCursor
{
    public boolean hasNext() throws Exception;

    /**
     * Moves to the next row; false once the rows run out.
     */
    public boolean isOpen() throws Exception;

    public boolean moveTo(int index) throws Exception;

    public void close() throws Exception;

    public Column[] getRows() throws Exception;

    public Object getObject(int index) throws Exception;

    public Object getValueAt(int index, int type) throws Exception;

    public int getRowCount();

    /**
     * The number of rows the statement updated, -1 for a query.
     */
    public int getColumnCount();

    public void setListener(Action2 listener);

    public default int getUpdateCount() { return getColumnCount(); }

    /**
     * Whether the statement returned a row.
     */
    public default boolean hasResult() throws Exception { return isOpen(); }
}
