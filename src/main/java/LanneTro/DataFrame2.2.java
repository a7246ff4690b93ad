/*
 * Models a data frame whose payload is an optional pad-length byte, then the data, then that many
 * zero bytes. Flag 0x01 marks end of stream and 0x08 marks padding. toBytes builds this payload
 * and hands it to FrameBase, and parsePayload splits it back.
 */
package LanneTro;

class DataFrame2 extends FrameBase {
    public final static int END_STREAM_FLAG    = 0x01;
    public final static int PADDED_FLAG        = 0x08;

    private int padLength = 0;
    private byte[] data = null;

    public void setPadLength(int padLength) {
        this.padLength = padLength;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * The bytes are copied from index offset of buffer.
     */
    public void copyData(byte[] buffer, int offset, int len) {
        this.data = new byte[len];
        System.arraycopy(buffer, offset, this.data, 0, len);
    }

    public int getPadLength() {
        return padLength;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isEndStream() {
        return (getFlags() & END_STREAM_FLAG) == END_STREAM_FLAG;
    }

    public void setEndStream() {
        setFlags(getFlags() | END_STREAM_FLAG);
    }

    @Override
    public byte[] toBytes() {
        WireStream stream = new WireStream();
        if (this.padLength > 0) {
            stream.writeByte((byte)this.padLength);
            setFlags(getFlags() | PADDED_FLAG);
        }
        stream.writeBytes(this.data);
        if (this.padLength > 0)
            stream.writeBytes(new byte[this.padLength]);
        setLength(0);
        setPayload(stream.toByteArray());

        return super.toBytes();
    }

    @Override
    public void parsePayload(byte[] data) {
        super.parsePayload(data);
        WireStream stream = new WireStream(getPayload());
        int dataLen = getPayloadLength();
        // With padding, dataLen drops by the pad byte and the padding, so a 20-byte payload with
        // pad 5 leaves 14 data bytes. Padding not shorter than the remaining data raises a
        // protocol error.
        if ((getFlags() & PADDED_FLAG) == PADDED_FLAG) {
            this.padLength = stream.readUnsignedByte();
            dataLen = dataLen - 1 - padLength;
            if (getPadLength() >= dataLen)
                throw new ServiceException(1,
                    "PROTOCOL_ERROR: Receive Data Frame with PadLength " + getPadLength() + " more than dataLen " + dataLen + ".");
        }

        this.data = stream.readBytes(dataLen);
    }
}
