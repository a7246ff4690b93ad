/*
 * Packet of type 2 whose payload is a count int followed by a type byte; encode builds the payload
 * before the base class frames it, and decode reads the base packet first, then the payload fields
 * in the same order.
 */
package LanneTro;

class Frame extends BinaryBlock {

    private int count = 0;

    private int type = 0;


    @Override
    public byte[] encode() {
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeInt(count);
        buffer.writeByte((byte) type);
        setPacketType(2);
        setPayload(buffer.toByteArray());
        return super.encode();
    }


    @Override
    public void decode(byte[] packet) {
        super.decode(packet);
        PacketBuffer buffer = new PacketBuffer(getPayload());
        count = buffer.readInt();
        type = buffer.readByte();
    }
}
