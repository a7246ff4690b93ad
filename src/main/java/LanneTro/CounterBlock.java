package LanneTro;

/**
 * A data block holding a 64-bit timestamp followed by a 32-bit counter value.
 */
public class CounterBlock
    extends DataBlock {
  /**
   * A constructor for a new counter block for a given timestamp and counter value.
   *
   * @param timestamp The timestamp.
   * @param i         The counter value of blocks.
   */
  public CounterBlock(long timestamp, long i) throws Exception {
    // The timestamp goes in bytes 0 to 7 and the counter in bytes 8 to 11, both little-endian.
    payload = new byte[12];
    AbstractDataWriter.putLongLE(payload, 0, timestamp);
    // Only the low 32 bits of the counter are kept, so 4294967297 is stored as 1.
    AbstractDataWriter.putIntLE(payload, 8, (int) (i & 0xffffffffL));
    count = 2;
    this.timestamp = 18;
  }
}
