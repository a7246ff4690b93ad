/*
 * Chains several query results and presents them as one scrolling sequence. cursor selects the
 * current set, and rowIndex counts rows moved over across all sets, starting at -1 before any row.
 * next and previous ask the current set first and then step to later or earlier sets until one
 * yields a row. Column, value and count reads all go to whichever set cursor points at. hasRows,
 * accept and close visit every set in the order added.
 */
package LanneTro;

import java.util.Iterator;
import java.util.Vector;

public class MultiResultSet implements QueryResult {
    private Vector<QueryResult> resultSets = new Vector<>();
    /**
     * A value of -1 means no row has been reached yet, so getObject and getValue throw until next
     * or absolute succeeds.
     */
    private int rowIndex = -1;
    private int cursor = 0;

    public void add(QueryResult resultSet) throws FunctionException {
        if (resultSet == null) {
            throw new FunctionException("MultipleResultSet", "The result set can be null");
        }
        this.resultSets.add(resultSet);
    }

    @Override
    public void setOptions(Listener options) {
    }

    private QueryResult nextResultSet() {
        if (this.cursor + 1 < this.resultSets.size()) {
            // The post-increment returns the set after the current one and leaves cursor on it;
            // with cursor 0 and three sets, set 1 is returned and cursor becomes 1. On the last
            // set, null is returned and cursor stays put.
            return this.resultSets.get(this.cursor++ + 1);
        }
        return null;
    }

    private QueryResult previousResultSet() {
        if (this.cursor - 1 >= 0) {
            // Mirrors nextResultSet: with cursor 2, set 1 is returned and cursor becomes 1; at
            // cursor 0 it returns null.
            return this.resultSets.get(this.cursor-- - 1);
        }
        return null;
    }

    @Override
    public boolean previous() throws FunctionException {
        try {
            // With no sets added, Vector.get throws here; the catch below rethrows it as
            // FunctionException.
            boolean previous = this.resultSets.get(this.cursor).previous();
            if (!previous) {
                // Keeps stepping back while each earlier set also has no previous row; the loop
                // ends on the first set that moves or at the first set in the list.
                while (previousResultSet() != null && !(previous = this.resultSets.get(this.cursor).previous())) {
                }
            }
            if (previous) {
                // rowIndex changes only when some set actually moved, so a failed call leaves the
                // combined position as it was.
                this.rowIndex--;
            }
            return previous;
        } catch (Exception e) {
            throw new FunctionException("MultipleResultSet", ServiceException.messageOf(e));
        }
    }

    @Override
    public boolean next() throws FunctionException {
        try {
            // The size check makes an empty chain return false rather than throw; nextResultSet
            // then finds no further set either.
            boolean next = this.resultSets.size() > 0 && this.resultSets.get(this.cursor).next();
            if (!next) {
                do {
                    QueryResult resultSet = nextResultSet();
                    if (resultSet == null) {
                        break;
                    }
                    next = resultSet.next();
                } while (!next);
            }
            if (next) {
                this.rowIndex++;
            }
            return next;
        } catch (Exception e) {
            throw new FunctionException("MultipleResultSet", ServiceException.messageOf(e));
        }
    }

    @Override
    public boolean absolute(int i) throws FunctionException {
        try {
            boolean absolute = this.resultSets.get(this.cursor).absolute(i);
            if (absolute) {
                // Only the current set is positioned, so rowIndex becomes an index within that set
                // rather than across the whole chain.
                this.rowIndex = i;
            }
            return absolute;
        } catch (Exception e) {
            throw new FunctionException("WrapperResultSet", ServiceException.messageOf(e));
        }
    }

    @Override
    public void close() throws FunctionException {
        try {
            // Sets are closed in the order they were added; the first failure is wrapped and
            // thrown, so the loop does not reach later sets.
            Iterator<QueryResult> it = this.resultSets.iterator();
            while (it.hasNext()) {
                it.next().close();
            }
        } catch (Exception e) {
            throw new FunctionException("WrapperResultSet", ServiceException.messageOf(e));
        }
    }

    @Override
    public ColumnInfo2[] getColumns() throws FunctionException {
        try {
            if (this.resultSets.size() > 0) {
                return this.resultSets.get(this.cursor).getColumns();
            }
            // With no sets added, an empty column array is returned rather than an error.
            return new ColumnInfo2[0];
        } catch (Exception e) {
            throw new FunctionException("WrapperResultSet", ServiceException.messageOf(e));
        }
    }

    @Override
    public Object getObject(int i) throws FunctionException {
        if (this.rowIndex == -1) {
            throw new FunctionException("WrapperResultSet", Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }
        try {
            return this.resultSets.get(this.cursor).getObject(i);
        } catch (Exception e) {
            throw new FunctionException("WrapperResultSet", ServiceException.messageOf(e));
        }
    }

    @Override
    public Object getValue(int i, int i2) throws Exception {
        if (this.rowIndex == -1) {
            throw new FunctionException("WrapperResultSet", Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }
        try {
            return this.resultSets.get(this.cursor).getValue(i, i2);
        } catch (Exception e) {
            throw new FunctionException("WrapperResultSet", ServiceException.messageOf(e));
        }
    }

    @Override
    public int getColumnCount() {
        // Reports only the current set; with no sets added, Vector.get throws an unchecked
        // exception.
        return this.resultSets.get(this.cursor).getColumnCount();
    }

    @Override
    public int getRowCount() {
        return this.resultSets.get(this.cursor).getRowCount();
    }

    @Override
    public int getRowIndex() {
        // Counts rows moved over by next and previous across every set, not within the current
        // one.
        return this.rowIndex;
    }

    /**
     * True when any of the sets has rows.
     */
    @Override
    public boolean hasRows() throws Exception {
        // Stops at the first set that reports rows, so later sets are not asked.
        for (QueryResult resultSet : this.resultSets) {
            if (resultSet.hasRows()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every set hands its rows to the visitor.
     */
    @Override
    public void accept(Visitor visitor) {
        // Visits sets in the order they were added, whatever the current cursor position.
        for (QueryResult resultSet : this.resultSets) {
            resultSet.accept(visitor);
        }
    }
}
