package GardeZa;

/**
 * Packet carrying a version number and a type byte.
 */
class VersionedKeyBlock extends PacketHeader
 {
  private int keyVersion = 0;
  private int keyType = 0;

  /**
   * Serializes this
   *
   * @return the serialized data
   */
  @Override
  public byte[] serialize()
   {
    PacketBuffer buffer = new PacketBuffer();
    // Layout is a 4-byte version followed by a single type byte, with the major version set to 2.
    buffer.writeInt32(keyVersion);
    buffer.writeByte((byte) keyType);
    setMajorVersion(2);
    setData(buffer.toArray());
    return super.serialize();
   }

  /**
   * Parses the given data
   *
   * @param data the serialized data
   */
  @Override
  public void parse(byte[] data)
   {
    super.parse(data);
    PacketBuffer buffer = new PacketBuffer(getData());
    keyVersion = buffer.readInt32();
    // Read in the same order as serialize writes them.
    keyType = buffer.readByte();
   }
 }
