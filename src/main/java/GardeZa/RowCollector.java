package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the rows a script hands on, in the order given.
 */
class RowCollector implements ContextHook {
  private List<ConnectionSettings4> rows = new ArrayList<ConnectionSettings4>();

  /**
   * Each row is opened for writing before it is kept.
   */
  @Override
  public void accept(ConnectionSettings4 row) {
    ((BusItemAdapter) row).setWritable(true);
    rows.add(row);
  }

  List<ConnectionSettings4> getRows() {
    return rows;
  }
}
