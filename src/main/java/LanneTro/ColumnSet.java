/*
 * Contract for a container with a settable size and a list of ConnectionHandle2 columns.
 */
package LanneTro;

import java.util.List;

public interface ColumnSet {
    int getSize();

    void setSize(int Size);

    void addColumn(ConnectionHandle2 column);

    List<ConnectionHandle2> getColumns();
}
