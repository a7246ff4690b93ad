package GardeZa;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A row of values with a count (the checksum of the row) and a nesting depth; a nested NodeList2
 * is flattened into its values when added.
 */
public class RowId2 extends ArrayList<ValueResult> implements NodeList2 {
  private int count;
  private int depth = 1;
  private static long MODULUS = 4294967291L;

  private RowId2(int count, int depth) {
    this.count = count;
    this.depth = depth;
  }

  public RowId2(int count) {
    this(count, 1);
  }

  /**
   * Copies the parent's values and count; depth is given by the caller.
   */
  protected RowId2(NodeList2 parent, int depth) throws Exception {
    Iterator<ValueResult> iter = parent.iterator();
    while (iter.hasNext()) {
      addNode(iter.next());
    }
    count = parent.getCount();
    this.depth = depth;
  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public int getDepth() {
    return depth;
  }

  /** A copy of the row one level deeper. */
  @Override
  public NodeList2 copy() throws Exception {
    return new RowId2(this, depth + 1);
  }

  /**
   * A NodeList2 value is not stored itself: its values are added one by one, one level deep.
   */
  @Override
  public void addNode(ValueResult element) {
    if (element instanceof NodeList2) {
      Iterator<ValueResult> iter = ((NodeList2)element).iterator();
      while (iter.hasNext()) {
        add(iter.next());
      }
    }
    else
      add(element);
  }

  @Override
  public void insertNode(ValueResult element) {
    add(0, element);
  }

  /**
   * Values at or above MODULUS come back unchanged; below half of MODULUS the square mod MODULUS
   * is returned, above it MODULUS minus that square.
   */
  private long squareMod(long i) {
    if (i >= MODULUS)
      return i;
    long i2 = i * i % MODULUS;
    if (i <= MODULUS / 2L)
      return i2;
    return MODULUS - i2;
  }

  /**
   * The id of the row by its values: starts from 1 plus the count, so two rows with equal values
   * but different counts get different ids. Rows read again in a later pass keep their id.
   */
  @Override
  public int getIndex() {
    int hash = 1 + count;
    Iterator<ValueResult> iter = iterator();
    while (iter.hasNext()) {
      ValueResult val = iter.next();
      hash = 31 * hash + (val == null ? 0 : val.hashCode());
    }
    return hash;
  }

  /** Appends the values of the other row and folds its count into this row's count. */
  @Override
  public void appendList(NodeList2 list) {
    Iterator<ValueResult> otherIter = list.iterator();
    while (otherIter.hasNext()) {
      addNode(otherIter.next());
    }
    // The int cast keeps only the low 32 bits and the sum can wrap; the count also changes when
    // the other row has no values.
    count += (int)squareMod(squareMod((long)list.getCount()) + 1000000L);
  }

  /** The id of this row object itself. */
  @Override
  public int getSize() {
    return System.identityHashCode(this);
  }

  @Override
  public ValueResult getNode(int index) {
    return super.get(index);
  }
}
