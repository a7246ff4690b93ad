/*
 * Buffers query rows in memory. addRow copies each column value of the current result into an
 * array, and at the same index it stores the Provider that the FilterBuilder builds from that
 * array. A cursor that starts at -1 walks the rows through next, and clear empties both lists and
 * rewinds the cursor.
 */
package LanneTro;

import java.util.ArrayList;

final class ResultBuffer2
{
    private final FilterBuilder converter;
    private final ArrayList<Object[]> rows;
    private final ArrayList<Provider> rowValues;
    private int position;

    public ResultBuffer2(final FilterBuilder converter) {
        this.rows = new ArrayList<Object[]>();
        this.rowValues = new ArrayList<Provider>();
        this.position = -1;
        this.converter = converter;
    }

    public int getRowCount() {
        return this.rows.size();
    }

    public void addRow(final QueryResult result) throws Exception {
        final int ordinals = result.getColumnCount();
        final Object[] row = new Object[ordinals];
        for (int i = 0; i < ordinals; ++i) {
            row[i] = result.getValue(i);
        }
        this.rows.add(row);
        final Provider rowValues = this.converter.buildFilter(row);
        this.rowValues.add(rowValues);
    }

    public Object[] getRow(final int index) {
        if (index < 0 || index >= this.rows.size()) {
            return null;
        }
        return this.rows.get(index);
    }

    public Provider getRowValues(final int index) {
        if (index < 0 || index >= this.rows.size()) {
            return null;
        }
        return this.rowValues.get(index);
    }

    /**
     * The cursor stops one past the last row. With two rows, calls return true at 0, true at 1,
     * then false at 2, and they stay false there. With no rows the position stays at -1.
     */
    public boolean next() {
        if (this.rows.size() == 0) {
            return false;
        }
        if (this.position >= this.rows.size()) {
            return false;
        }
        ++this.position;
        return this.position < this.rows.size();
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * There is no range check here; at an out-of-range position, getRow and getRowValues return
     * null.
     */
    public void setPosition(final int position) {
        this.position = position;
    }

    public void clear() {
        this.rows.clear();
        this.rowValues.clear();
        this.position = -1;
    }
}
