package GardeZa;

import java.util.List;

/**
 * A result with a fixed column count and no rows of its own.
 */
public class ResultSlice extends AbstractResultSet3 {
    private List<ConnectionSettings4> rows;
    private int position;

    public ResultSlice(int columnCount) {
        this(null, columnCount);
    }

    /**
     * The second argument is kept as the column count, not as a row position.
     */
    public ResultSlice(List<ConnectionSettings4> allRows, int columnCount) {
        this.rows = allRows;
        this.position = columnCount;
    }

    ResultSlice(ResultSlice copyFrom) {
        this(copyFrom.rows, copyFrom.position);
    }

    /** The rows the slice was built with, or null when it has none of its own. */
    public List<ConnectionSettings4> getAllRows() {
        return rows;
    }

    @Override
    public void setListener(Action2 listener) {
        // NOOP
    }

    @Override
    public boolean hasNext() throws Exception {
        return false;
    }

    @Override
    public boolean isOpen() throws Exception {
        return false;
    }

    @Override
    public boolean moveTo(int moveTo) throws Exception {
        return false;
    }

    @Override
    public void close() throws Exception {
        // Marks the slice closed by setting the column count to -1.
        position = -1;
        super.close();
    }

    @Override
    public int getRowCount2() {
        return 0;
    }

    @Override
    public int getColumnCount() {
        return position;
    }

    /**
     * A slice has no columns of its own: the count it was built with is what a statement over it
     * reads as its count (BatchExecutor keeps it as the slice it returns).
     */
    @Override
    public int getRowCount() {
        return position;
    }

    @Override
    public AbstractResultSet3 duplicate() throws Exception {
        // The copy shares the same column count but not the row list.
        ResultSlice result = new ResultSlice(position);
        copyTo(result);
        return result;
    }

    List<ConnectionSettings4> getRows2() {
        return rows;
    }
}
