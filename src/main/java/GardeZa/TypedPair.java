/*
 * Immutable holder whose three final fields are set once in the constructor; the accessors return
 * the stored references.
 */
package GardeZa;

/**
 * Holds a header and two values.
 */
public final class TypedPair {
  private final PairHeader header;
  private final PairValue first;
  private final PairValue second;

  public TypedPair(PairHeader header, PairValue first, PairValue second) {
    this.header = header;
    this.first = first;
    this.second = second;
  }

  public PairValue getFirst() {
    return first;
  }

  public PairValue getSecond() {
    return second;
  }

  public PairHeader getHeader() {
    return header;
  }
}
