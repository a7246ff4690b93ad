/*
 * A cursor that keeps a row list and a starting row index but never moves: every navigation call
 * returns false, the row count is 0, and getRowIndex reports the stored index until close sets it
 * to -1.
 */
package LanneTro;

import java.util.List;

public class ListCursor extends AbstractResultSet {
    private List<MetadataRow> items;
    private int position;


    public ListCursor(int rowOffset) {
        this(null, rowOffset);
    }


    public ListCursor(List<MetadataRow> rows, int rowOffset) {
        this.items = rows;
        this.position = rowOffset;
    }

    ListCursor(ListCursor other) {
        this(other.items, other.position);
    }

    @Override
    public void setListener(Listener callback) {
    }

    @Override
    public void accept(Visitor visitor) {
    }

    @Override
    public boolean moveNext() throws Exception {
        return false;
    }

    /**
     * isEmpty answers false even though no row can be reached.
     */
    @Override
    public boolean isEmpty() throws Exception {
        return false;
    }

    @Override
    public boolean movePrevious() throws Exception {
        return false;
    }

    @Override
    public boolean seekRow(int index) throws Exception {
        return false;
    }

    @Override
    public void close() throws Exception {
        this.position = -1;
        super.close();
    }

    @Override
    public int getRowCount() {
        return 0;
    }

    @Override
    public int getRowIndex() {
        return this.position;
    }

    @Override
    public AbstractResultSet copy() throws Exception {
        // The copy gets this position and a null item list before copyTo runs; only the
        // package-private copy constructor passes the list along.
        ListCursor copy = new ListCursor(this.position);
        this.copyTo(copy);
        return copy;
    }

    List<MetadataRow> getItems() {
        return items;
    }
}
