/*
 * Serves rows held in memory as a QueryResult, with a cursor that starts before the first row at
 * -1. next, previous and absolute move the cursor, and the getters read from the row under it, so
 * one of those moves must succeed before any value is read.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Vector;

public class VectorRowSet implements QueryResult {
    private ArrayList<Vector> rows = new ArrayList<>();
    private int cursor = -1;
    private ColumnInfo2[] columns;
    private TypeConverter converter;

    public VectorRowSet(ColumnInfo2[] columns) {
        this.columns = columns;
        this.converter = TypeConverter.defaultInstance;
    }

    public void addRow(Vector vector) {
        this.rows.add(vector);
    }

    @Override
    public boolean previous() throws Exception {
        if (this.cursor == 0) {
            return false;
        }
        this.cursor--;
        return true;
    }

    @Override
    public boolean next() throws Exception {
        // With three rows, next moves the cursor to 0, 1 and 2 and then returns false; with no
        // rows the cursor -1 already equals size - 1, so next returns false at once.
        if (this.cursor == this.rows.size() - 1) {
            return false;
        }
        this.cursor++;
        return true;
    }

    @Override
    public boolean absolute(int i) throws Exception {
        // Moves the cursor to the given row index when it lies within the rows held.
        if (i < 0 || i >= this.rows.size()) {
            return false;
        }
        this.cursor = i;
        return true;
    }

    @Override
    public void close() throws Exception {
        this.cursor = -1;
        // The row list is replaced with a new empty one, so later hasRows calls return false.
        this.rows = new ArrayList<>();
    }

    @Override
    public ColumnInfo2[] getColumns() throws Exception {
        return this.columns;
    }

    @Override
    public Object getObject(int i) throws Exception {
        return this.rows.get(this.cursor).get(i);
    }

    @Override
    public Object getValue(int i, int targetType) throws Exception {
        Object obj = this.rows.get(this.cursor).get(i);
        if (obj == null) {
            return obj;
        }
        if (targetType != this.columns[i].getDataType()) {
            // A value whose column type differs from targetType is converted through its string
            // form with the column's scale, so a stored 5 becomes convert("5", targetType, scale);
            // null is returned unchanged.
            return this.converter.convert(String.valueOf(obj), targetType, this.columns[i].getScale());
        }
        return obj;
    }

    @Override
    public int getColumnCount() {
        // Counts the values in the current row rather than the column descriptions.
        return this.rows.get(this.cursor).size();
    }

    @Override
    public int getRowCount() {
        return -1;
    }

    @Override
    public int getRowIndex() {
        return this.cursor;
    }

    @Override
    public boolean hasRows() throws Exception {
        return !this.rows.isEmpty();
    }

    /**
     * The rows are held here, so no listener or visitor is handed anything.
     */
    @Override
    public void setListener(Listener listener) {
    }

    @Override
    public void accept(Visitor visitor) {
    }
}
