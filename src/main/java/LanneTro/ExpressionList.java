package LanneTro;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of the parts of a statement, such as its columns, tables, values or arguments.
 */
public class ExpressionList<T> extends ArrayList<T> {

  public ExpressionList() {
  }

  public ExpressionList(T[] items) {
    super(Arrays.asList(items));
  }

  public ExpressionList<T> getItems() { return this; }

  /**
   * True when one of the items is a star column, bare or qualified by a table.
   */
  public boolean hasWildcard() {
    for (T item : this) {
      if (item instanceof WildcardName)
        return true;
    }
    return false;
  }
}
