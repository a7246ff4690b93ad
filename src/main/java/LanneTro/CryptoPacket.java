package LanneTro;

import java.util.Vector;

/**
 * Represents an encoded packet carrying a sequence number and a header block.
 */
class CryptoPacket extends EncodedPacket {

    private int paddingLength = 0;
    private int sequence = 0;
    private byte[] payload3 = null;
    private Vector items = new Vector();
    private CryptoContext keyProvider = null;

    /**
     * Retrieves the items decoded from the header block of this packet.
     *
     * @return Items decoded from this packet.
     */
    public Vector getItems() {
        return items;
    }

    /**
     * Determines if flag 0x04 is set on this packet.
     *
     * @return true if flag 0x04 is set, false otherwise.
     */
    public boolean isEncrypted() {
        // Tests bit 0x04 of the flags, whatever other bits are set.
        return (getFlags() & 0x04) == 0x04;
    }

    /**
     * Constructs a packet, and informs it which settings to use during the
     * decoding process.
     *
     * @param keyProvider Settings used to decode the header block of this
     * packet.
     */
    public CryptoPacket(CryptoContext keyProvider) {
        this.keyProvider = keyProvider;
    }

    /**
     * Encode this packet to a byte array.
     *
     * @return Encoded packet.
     */
    @Override
    public byte[] encode() {

        PacketBuffer3 b = new PacketBuffer3();
        // On the wire a padded packet is pad length byte, sequence, payload, then that many zero
        // bytes.
        if (paddingLength > 0) {
            b.writeByte(paddingLength);
            // Flag 0x08 marks a padded packet.
            this.setFlags(this.getFlags() | 0x08);
        }

        b.writeInt(sequence);

        b.writeBytes(payload3);

        if (paddingLength > 0) {
            b.writeBytes(new byte[paddingLength]);
        }

        // Type and payload are set before the base encoder writes the frame.
        this.setType(5);
        this.setPayload(b.toByteArray());
        return super.encode();
    }

    /**
     * Decodes a packet from a byte array.
     *
     * @param payload raw packet.
     */
    @Override
    public void decode(byte[] payload) {
        super.decode(payload);
        PacketBuffer3 buf = new PacketBuffer3(this.getPayload());
        int length = this.getLength();

        if ((getFlags() & 0x08) == 0x08) {
            paddingLength = buf.readByte();
            // The padding must be shorter than the whole payload.
            if (paddingLength < 0 || paddingLength >= length) {
                throw new IllegalArgumentException("Invalid padding length: " + paddingLength);
            }
            // Removes the pad length byte and the trailing padding, so length 20 with 5 padding
            // leaves 14.
            length -= 1 + paddingLength;
        }

        // At least 4 bytes must remain for the sequence number.
        if (length < 4) {
            throw new IllegalArgumentException("Invalid packet length: " + length);
        }

        sequence = buf.readInt();
        payload3 = buf.readBytes(length - 4);
        // Padding was already removed from length, so the whole header block is decoded.
        items = HeadersFrame2.decodeHeaders(payload3, 0, payload3.length, keyProvider.getSettings().getHpackDecoder());
    }
}
