package GardeZa;

/**
 * An HTTP/2 frame: a 9-byte header (24-bit payload length, type, flags and 31-bit stream id)
 * followed by the payload. Subclasses build the payload of their frame type before encoding and
 * read it after decoding.
 */
class HttpFrame
{
    private int type = 0;
    private int flags = 0;
    private int streamId = 0;
    private int dataLength = 0;
    private byte[] payload = new byte[0];

    public void setType(int type)
    {
        this.type = type;
    }

    public int getFlags()
    {
        return this.flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public byte[] getPayload()
    {
        return this.payload;
    }

    public void setPayload(byte[] payload)
    {
        setData(payload);
    }

    /**
     * The frame payload, also for subclasses whose getPayload and setPayload stand for a field of
     * their own.
     */
    public byte[] getData()
    {
        return this.payload;
    }

    public void setData(byte[] payload)
    {
        this.payload = (payload == null) ? new byte[0] : payload;
        this.dataLength = this.payload.length;
    }

    /**
     * The payload length, as read from the header of a decoded frame.
     */
    public int getDataLength()
    {
        return this.dataLength;
    }

    public void setDataLength(int dataLength)
    {
        this.dataLength = dataLength;
    }

    /**
     * The header followed by the payload.
     */
    public byte[] toBytes()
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

    /**
     * Reads the header and the payload of a whole frame.
     */
    public void parse(byte[] data)
    {
        int length = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        this.type = data[3] & 0xFF;
        this.flags = data[4] & 0xFF;
        this.streamId = (((data[5] & 0xFF) << 24) | ((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 8) | (data[8] & 0xFF)) & 0x7FFFFFFF;
        byte[] body = new byte[length];
        System.arraycopy(data, 9, body, 0, length);
        setData(body);
    }

    public void fromBytes(byte[] data) { parse(data); }
}
