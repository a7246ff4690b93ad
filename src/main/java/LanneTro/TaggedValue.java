/*
 * Holds two int values and a long in final fields, passing the fixed type value 254 to
 * TypedRecord.
 */
package LanneTro;

final class TaggedValue extends TypedRecord
{
  public final int first;
  public final int second;
  public final long third;

  public TaggedValue(int first, int second, long third)
  {
    super((byte)254);
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
