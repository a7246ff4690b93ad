package LanneTro;

/**
 * The values of one row, column by column, as a cursor collects them.
 */
public class RowBuffer {

  public Object[] values;

  public RowBuffer(Object[] values) {
    this.values = values;
  }
}
