/*
 * Packet that carries one int. serialize writes the value with PacketBuffer as the payload, sets
 * major version 3 and then runs the PacketHeader serialization. parse reads the header first and
 * then reads the int back from the payload.
 */
package GardeZa;

class IntValueBlock extends PacketHeader {
  private int m_value = 0;

  IntValueBlock() {
  }

  public void setValue(int value) {
    m_value = value;
  }

  public int getValue() {
    return this.m_value;
  }

  public byte[] serialize() {
    PacketBuffer packer = new PacketBuffer();
    packer.writeInt32(this.getValue());
    this.setMajorVersion( 3);
    this.setData(packer.toArray());
    return super.serialize();
  }

  public void parse(byte[] data) {
    super.parse(data);
    PacketBuffer unpacker = new PacketBuffer(this.getData());
    this.setValue(unpacker.readInt32());
  }
}
