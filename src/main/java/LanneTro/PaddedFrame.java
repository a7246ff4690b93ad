package LanneTro;

class PaddedFrame extends EncodedPacket {

    private int padLength = 0;
    private byte[] data = null;


    public void setData(byte[] dataBytes, int offset, int count) {
        data = new byte[count];
        System.arraycopy(dataBytes, offset, this.data, 0, count);
    }


    public int getPadLength() {
        return padLength;
    }


    public byte[] getData() {
        return data;
    }

    public boolean isPadded() {
        // Bit 0x8 is the PADDED flag, as in encode and decode.
        return (getFlags() & 0x8) == 0x8;
    }

    public void setPadded() {
        setFlags(getFlags() | 0x8);
    }


    @Override
    public byte[] encode() {
        PacketBuffer3 encoder = new PacketBuffer3();
        // A pad-length byte and the PADDED flag (0x8) are written only when padding exists;
        // padding bytes are zero.
        if (padLength > 0) {
            encoder.writeByteValue((byte) padLength);
            setFlags(getFlags() | 0x8);
        }

        encoder.writeBytes(data);

        if (padLength > 0) {
            encoder.writeBytes(new byte[padLength]);
        }

        setType(0);
        setPayload(encoder.toByteArray());
        return super.encode();
    }


    @Override
    public void decode(byte[] bytes) {
        super.decode(bytes);
        PacketBuffer3 decoder = new PacketBuffer3(getPayload());
        int len = getLength();
        //If PADDED is set
        if ((getFlags() & 0x8) == 8) {
            padLength = decoder.readByte() & 0xFF;
            // Rejects padding at or above the payload length, a protocol error.
            if (getPadLength() >= len)
                throw new ConfigException(1, "PROTOCOL_ERROR: Receive Data Frame with PadLength " + getPadLength() + " more than dataLen " + len + ".");
            // Payload length minus the pad-length byte and the padding. For example, length 10
            // with pad 3 leaves 6 data bytes.
            len = len - 1 - padLength;
        }
        //Populate the data, using length of the frame
        data = decoder.readBytes(len);
    }
}
