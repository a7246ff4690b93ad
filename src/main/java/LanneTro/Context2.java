package LanneTro;

import java.util.Iterator;

/**
 * The values of one row while a query is evaluated, with the checksum and nesting depth of the
 * group they belong to.
 */
public interface Context2 {
  int getChecksum();

  int getDepth();

  /**
   * A copy of this row one level deeper.
   */
  Context2 createChild() throws Exception;

  /**
   * Adds the item at the end; a nested Context2 is added item by item.
   */
  void append(Value item);

  void prepend(Value item);

  boolean add(Value item);

  default void addValue(Value item) { append(item); }

  Value remove(int index);

  void clear();

  /**
   * Appends the items of the other row and folds its checksum into this one.
   */
  void merge(Context2 other);

  /**
   * A hash of the checksum and the items.
   */
  int contentHash();

  int identityHash();

  /**
   * The row's checksum: it stays while the values kept in the row (an aggregate's counters) change,
   * and a row read again from its source gets the same one.
   */
  default int getIdentifier() { return getChecksum(); }

  Value valueAt(int index);

  Value get(int index);

  default Value getColumn(int index) { return valueAt(index); }

  int size();

  Iterator<Value> iterator();
}
