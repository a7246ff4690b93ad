package LanneTro;

/**
 * An HTTP/2 frame: a 9-byte header (24-bit payload length, type, flags and 31-bit stream id)
 * followed by the payload. Subclasses build the payload of their frame type before encoding and
 * read it after decoding.
 */
class FrameBase
{
    private int type = 0;
    private int flags = 0;
    private int streamId = 0;
    private int payloadLength = 0;
    private byte[] payload = new byte[0];

    public void setType(int type)
    {
        this.type = type;
    }

    public void setMessageType(int type) { setType(type); }

    public void setFrameType(int type) { setType(type); }

    public void setHeaderType(int type) { setType(type); }

    public int getFlags()
    {
        return this.flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    /**
     * The frame flags, also for subclasses whose getFlags and setFlags stand for a field of their
     * own payload.
     */
    public int getFrameFlags() { return this.flags; }

    public void setFrameFlags(int flags) { this.flags = flags; }

    public byte[] getPayload()
    {
        return this.payload;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = (payload == null) ? new byte[0] : payload;
        this.payloadLength = this.payload.length;
    }

    public byte[] getHeader() { return getPayload(); }

    public void setHeader(byte[] payload) { setPayload(payload); }

    public int getPayloadLength()
    {
        return this.payloadLength;
    }

    public void setPayloadLength(int payloadLength)
    {
        this.payloadLength = payloadLength;
    }

    public int getDataLength() { return getPayloadLength(); }

    /**
     * The header followed by the payload.
     */
    public byte[] encode()
    {
        int length = this.payload.length;
        byte[] frame = new byte[9 + length];
        frame[0] = (byte) (length >>> 16);
        frame[1] = (byte) (length >>> 8);
        frame[2] = (byte) length;
        frame[3] = (byte) this.type;
        frame[4] = (byte) this.flags;
        int id = this.streamId & 0x7FFFFFFF;
        frame[5] = (byte) (id >>> 24);
        frame[6] = (byte) (id >>> 16);
        frame[7] = (byte) (id >>> 8);
        frame[8] = (byte) id;
        System.arraycopy(this.payload, 0, frame, 9, length);
        return frame;
    }

    public byte[] toBytes() { return encode(); }

    /**
     * Reads the header and the payload of a whole frame.
     */
    public void decode(byte[] data)
    {
        int length = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        this.type = data[3] & 0xFF;
        this.flags = data[4] & 0xFF;
        this.streamId = (((data[5] & 0xFF) << 24) | ((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 8) | (data[8] & 0xFF)) & 0x7FFFFFFF;
        byte[] body = new byte[length];
        System.arraycopy(data, 9, body, 0, length);
        setPayload(body);
    }

    public void parse(byte[] data) { decode(data); }

    /**
     * Takes the payload alone, the header being read already.
     */
    public void parsePayload(byte[] payload)
    {
        setPayload(payload);
    }
}
