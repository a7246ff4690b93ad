/*
 * Holds a name/value string pair. The static helpers treat null as an empty pair, so they can copy
 * and compare pairs that may be absent.
 */
package GardeZa;

public class NamePair2 implements Cloneable {
  private String name;
  private String value;

  public NamePair2() {
    this("", "");
  }

  public NamePair2(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return this.name;
  }

  public String getValue() {
    return this.value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * Null gives null. Any other object that is not a NamePair2 gives a fresh pair with both fields
   * set to "".
   */
  public static NamePair2 copyOf(Object source) {
    if (source == null) {
      return null;
    } else {
      NamePair2 copy = new NamePair2();
      if (source instanceof NamePair2) {
        NamePair2 original = (NamePair2)source;
        copy.name = original.name;
        copy.value = original.value;
      }

      return copy;
    }
  }

  /**
   * Null on either side compares as an empty pair, so samePair(null, new NamePair2()) is true. The
   * comparison is case-sensitive on both name and value.
   */
  public static boolean samePair(Object first, Object second) {
    NamePair2 left = first == null ? new NamePair2() : (NamePair2)first;
    NamePair2 right = second == null ? new NamePair2() : (NamePair2)second;
    return left.name.equals(right.name) && left.value.equals(right.value);
  }
}
