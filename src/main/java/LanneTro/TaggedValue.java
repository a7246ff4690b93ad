package LanneTro;

/**
 * Record of kind 254 holding two ints and a long.
 */
final class TaggedValue extends TypedRecord
{
  public final int first;
  public final int second;
  public final long third;

  public TaggedValue(int paramInt1, int paramInt2, long paramLong)
  {
    super((byte)254);
    this.first = paramInt1;
    this.second = paramInt2;
    this.third = paramLong;
  }
}
