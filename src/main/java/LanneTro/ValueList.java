/*
 * An ArrayList of Value that flattens nested Context2 items on append and carries a checksum and a
 * depth. createChild copies the elements and the checksum into a new list one level deeper. merge
 * appends another context's values and folds its checksum in through squareMod.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Iterator;

public class ValueList extends ArrayList<Value> implements Context2 {
  private int checksum;
  private int depth = 1;
  private static long MODULUS = 4294967291L;

  private ValueList(int checksum, int depth) {
    this.checksum = checksum;
    this.depth = depth;
  }

  public ValueList(int checksum) {
    this(checksum, 1);
  }

  protected ValueList(Context2 parent, int depth) throws Exception {
    Iterator<Value> iter = parent.iterator();
    while (iter.hasNext()) {
      Value item = iter.next();
      append(item);
    }
    checksum = parent.getChecksum();
    this.depth = depth;
  }

  @Override
  public int getChecksum() {
    return checksum;
  }

  @Override
  public int getDepth() {
    return depth;
  }

  protected ValueList nextLevel() throws Exception {
    return new ValueList(this, depth + 1);
  }

  @Override
  public Context2 createChild() throws Exception {
    return nextLevel();
  }

  @Override
  public void append(Value item) {
    if (item instanceof Context2) {
    Iterator<Value>iter = ((Context2)item).iterator();
      while (iter.hasNext()) {
        Value value = iter.next();
        add(value);
      }
    }
    else
      add(item);
  }

  @Override
  public void prepend(Value item) {
    add(0, item);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * Values at or above MODULUS come back unchanged; otherwise the result is i*i mod MODULUS,
   * subtracted from MODULUS when i exceeds MODULUS/2.
   */
  private long squareMod(long i) {
    if (i >= MODULUS)
      return i;
    long i2 = i * i % MODULUS;
    if (i <= MODULUS / 2L)
      return i2;
    return MODULUS - i2;
  }

  @Override
  public int contentHash() {
    // An empty list with checksum 5 hashes to 6.
    int hash = 1 + checksum;
    Iterator<Value> iter = iterator();
    while (iter.hasNext()) {
      Value val = iter.next();
      hash = 31 * hash + (val == null ? 0 : val.hashCode());
    }
    return hash;
  }

  @Override
  public void merge(Context2 other) {

    Iterator<Value> otherIter = other.iterator();

    while (otherIter.hasNext()) {
      append(otherIter.next());
    }

    // Example: an other checksum of 3 gives squareMod(3) = 9, plus 1000000 is 1000009, whose
    // square mod MODULUS is 3585588569; cast to int, that adds -709378727.
    checksum += (int)squareMod(squareMod((long)other.getChecksum()) + 1000000L);
  }

  public Object getHash() {
    return hashCode();
  }

  @Override
  public int identityHash() {
    return System.identityHashCode(this);
  }

  @Override
  public Value valueAt(int index) {
    return super.get(index);
  }
}
