/*
 * Data frame whose body is an optional pad-length byte, then the payload, then zero padding.
 * encode builds that body and sets padding flag 0x08 when padding is present. decode splits it
 * using the frame length from the header.
 */
package LanneTro;

class DataFrame extends BinaryBlock {
    private int paddingLength = 0;
    private byte[] payload = null;

    public void setPayload(byte[] payloadData, int offset, int length) {
        payload = new byte[length];
        System.arraycopy(payloadData,offset,payload,0,length);
    }

    public int getPadLength() {
        return paddingLength;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isEndStream() {
        // End-of-stream is flag bit 0x01.
        return (getFlags() & 0x01) == 0x01;
    }

    public void setEndStream() {
        setFlags(getFlags() | 0x01);
    }

    @Override
    public byte[] encode() {
        PacketBuffer packetBuffer = new PacketBuffer();
        if(paddingLength > 0) {
            packetBuffer.writeByte((byte) paddingLength); // Pad length.
            // The flag is set before setBody and super.encode, so it is already in place when the
            // frame is encoded.
            setFlags(getFlags() | 0x08); // Set padding flag.
        }
        packetBuffer.writeBytes(payload);
        if(paddingLength > 0) {
            packetBuffer.writeBytes(new byte[paddingLength]);
        }

        setReserved(0); // Always set to zero when sending.
        setBody(packetBuffer.toByteArray());

        return super.encode();
    }

    @Override
    public void decode(byte[] frame) {
        super.decode(frame);
        PacketBuffer packetBuffer = new PacketBuffer(getBody());
        int payloadLength = getLength();

        // Padding flag 0x08.
        if ((getFlags() & 0x08) == 0x08) {
            paddingLength = packetBuffer.readByte() & 0xFF;
            // The length minus the pad-length byte and the padding; for example, length 10 with
            // pad 3 leaves 6 payload bytes.
            payloadLength = payloadLength - 1 - paddingLength;

            // A pad at least as long as the remaining payload is rejected as a protocol error.
            if(getPadLength() >= payloadLength) {
                throw new DriverException(1, "PROTOCOL_ERROR: Receive Data Frame with PadLength "+ getPadLength() + " more than dataLen " + payloadLength + ".");
            }
        }
        payload = packetBuffer.readBytes(payloadLength);
    }
}
