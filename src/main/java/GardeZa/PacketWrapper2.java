/*
 * Pairs a record header with its data; bit 0 of minorVersion marks stream end.
 */
package GardeZa;

public class PacketWrapper2 {

  public RecordHeader header;
  public byte[] data;

  public PacketWrapper2() {
    this(new RecordHeader());
  }

  public PacketWrapper2(RecordHeader header) {
    this.header = header;
  }

  public boolean isEndStream() {
    return (header.minorVersion & 0x1) > 0;
  }
}
