package GardeZa;

/**
 * Encrypted key block message frame class.
 */
class EncryptedBlockWrapper extends MessageFrame
 {
  private byte[] payload2 = null;

  /**
   * Sets the inner payload
   *
   * @param payload the payload
   */
  public void setPayload2(byte[] payload)
   {
     payload2 = payload;
   
   }

  /**
   * Gets the inner payload
   *
   * @return the payload
   */
  public byte[] getPayload2()
   {
    return payload2;
   }

  /**
   * Determines whether the lowest subtype bit is set
   *
   * @return true if the flag is set; else false
   */
  public boolean isFlagged()
   {
    // Tests bit 0 only; other subtype bits are ignored.
    return (getSubtype() & 0x1) == 1;
   }

  /**
   * Sets the lowest subtype bit
   */
  public void setFlagged()
   {
    // Keeps the other subtype bits as they are.
    setSubtype(getSubtype() | 1);
   }

  /**
   * Serializes this
   *
   * @return the serialized data
   */
  @Override
  public byte[] serialize()
   {
    ByteStream stream = new ByteStream();
    // The inner payload is wrapped into the outer frame payload, and the type is forced to 6 on
    // every serialize.
    stream.writeBytes(payload2);
    setType(6);
    setPayload(stream.toByteArray());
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
    // Must follow super.parse, which fills the outer payload read here.
    payload2 = new ByteStream(getPayload()).readBytes();
   }
 }
