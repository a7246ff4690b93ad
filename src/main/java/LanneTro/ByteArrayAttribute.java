/*
 * Holds a byte array and a flag bit 0x01 within the BinaryBlock flags. toBytes sends the data
 * length-prefixed through an SshBuffer as a type 6 payload, and parse reads it back the same way.
 * data must be set before toBytes is called.
 */
package LanneTro;

class ByteArrayAttribute extends BinaryBlock {
  public static final int FLAG_VALUE    = 0x01;

  private byte[] data = null;

  public void setData(byte[] value) {
    this.data = value;
  }

  public byte[] getData() {
    return data;
  }
  public boolean isFlagSet() {
    return (getFlags() & FLAG_VALUE) == FLAG_VALUE;
  }

  public void markFlag() {
    setFlags(getFlags() | FLAG_VALUE);
  }
  @Override
  public byte[] toBytes() {
    SshBuffer buf = new SshBuffer();
    // Written length-prefixed, the form parse reads back.
    buf.writeInt(data.length);
    buf.writeBytes(data);
    setType(6);
    setPayload(buf.toByteArray());
    return super.toBytes();
  }

  @Override
  public void parse(byte[] pkt) {
    super.parse(pkt);
    data = new SshBuffer(getPayload()).readBytes();
  }

}
