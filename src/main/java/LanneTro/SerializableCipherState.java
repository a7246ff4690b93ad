/*
 * Stores two ints and optional trailing bytes as the payload of a packet of type 7. decode reads
 * them back in the same order.
 */
package LanneTro;

//Snapshot for an ongoing streaming operation
class SerializableCipherState extends EncodedPacket
{
  private int savedFirst = 0;
  private int savedSecond = 0;
  private byte[] savedExtra = null;//Other content

  @Override
  public byte[] encode()
  {
    PacketBuffer3 lencoder = new PacketBuffer3();
    lencoder.writeInt(savedFirst);
    lencoder.writeInt(savedSecond);
    if (savedExtra != null)
      lencoder.writeBytes(savedExtra);

    // The type and payload must be set before super.encode builds the packet from them.
    setType(7);
    setPayload(lencoder.toByteArray());
    return super.encode();
  }

  @Override
  public void decode(byte[] data)
  {
    super.decode(data);
    PacketBuffer3 ldecoder = new PacketBuffer3(getPayload());
    savedFirst = ldecoder.readInt();

    savedSecond = ldecoder.readInt();
    // The extra bytes are read only when bytes remain, so a snapshot encoded without them leaves
    // savedExtra as it was.
    if (ldecoder.remaining() > 0)
      savedExtra = ldecoder.readRemainingBytes();
  }
}
