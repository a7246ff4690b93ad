package GardeZa;

import java.util.HashMap;

/**
 * The changed values of the rows of an updatable result set, by row number.
 */
class RowCache {
  private final HashMap<Integer, ParamBuffer> rows = new HashMap<Integer, ParamBuffer>();

  public boolean contains(int row) {
    return rows.containsKey(row);
  }

  public ParamBuffer get(int row) {
    return rows.get(row);
  }

  public void put(int row, Object[] values) {
    rows.put(row, new ParamBuffer(values));
  }

  public void remove(int row) {
    rows.remove(row);
  }
}
