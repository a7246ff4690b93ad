/*
 * Record that passes type byte 0xAE to TypedRecord and stores a count and the given String array
 * in final fields.
 */
package LanneTro;

public final class StringArrayHolder extends TypedRecord {
  public final int count ;
  public final String[] values ;
  public StringArrayHolder(int count, String[] values) {
    super((byte) 0xAE);
    this.count = count;
    this.values = values;
  }
}
