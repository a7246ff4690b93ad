/*
 * Interface for a cursor over rows of Context2: adding, fetching and converting rows, column
 * metadata, streaming and scrolling, bounds, a delegate cursor and a listener.
 */
package LanneTro;

import java.util.List;

public interface RowSetCursor {
    List<Context2> addRows(List<Context2> rows) throws Exception;

    List<Context2> fetchAll() throws Exception;

    ColumnInfo2[] getColumns();

    ItemSource getMetadata();

    int getColumnCount();

    void setStreaming(boolean enabled) throws Exception;

    void setDelegate(RowSetCursor delegate);

    int getRowCount();

    /**
     * By default the flags are the row count; implementations may override this.
     */
    default int getFlags() { return getRowCount(); }

    boolean setScrollable(boolean value) throws Exception;

    void setBounds(int x, int y, int width, int height);

    void bindColumns(DataSourceSession session, int expectedRows, ColumnInfo2[] columns) throws Exception;

    boolean isClosed();

    void setListener(Visitor listener);

    Context2 convertRow(Context2 row) throws Exception;

    boolean navigateFirst(boolean forward) throws Exception;
}
