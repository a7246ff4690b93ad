/*
 * Builds and parses a frame whose payload is an optional pad-length byte, then the data, then that
 * many zero bytes. Flag bit 0x1 marks end of stream and bit 0x8 marks that the frame is padded.
 * toBytes sets the padded flag itself whenever padLength is positive.
 */
package LanneTro;

class DataFrame2 extends FrameBase {
    public static final int END_STREAM_FLAG = 0x1;
    public static final int PADDED_FLAG = 0x8;

    private int padLength = 0;
    private byte[] data = null;

    public
    void setPadLength(int padLength)
    {
	this.padLength = padLength;
    }

    public
    void setData(byte[] data)
    {
	this.data = data;
    }

    public
    void copyData(byte[] src, int offset, int length)
    {
	this.data = new byte[length];
	System.arraycopy(src, offset, this.data, 0, length);
    }

    public
    int getPadLength()
    {
	return padLength;
    }

    public
    byte[] getData()
    {
	return data;
    }

    public
    boolean isEndStream()
    {
	return ((getFlags() & END_STREAM_FLAG) == END_STREAM_FLAG);
    }

    public
    void setEndStream()
    {
	setFlags(getFlags() | END_STREAM_FLAG);
    }

    // Builds the payload (pad length, data, padding) and serializes the frame
    @Override
    public
    byte[] toBytes()
    {
	WireStream ws = new WireStream();

	// padLength is written as a single byte, so only values 0 to 255 survive the cast.
	if (padLength > 0) {
	    ws.writeByte((byte) padLength);
	    setFlags(getFlags() | PADDED_FLAG);
	}
	ws.writeBytes(data);
	if (padLength > 0) {
	    // A new byte array is all zeros, so the padding is sent as zero bytes.
	    byte[] padding = new byte[padLength];
	    ws.writeBytes(padding);
	}
	
	setPayloadLength(0);
	setPayload(ws.toByteArray());
	return super.toBytes();
    }

    // parse raw payload
    @Override
    public
    void parsePayload(byte[] payload)
    {
	super.parsePayload(payload);

	WireStream ws = new WireStream(getPayload());
	// With padding, the data length is the payload length minus the pad-length byte minus the
	// padding: a payload of 20 with a pad of 5 leaves 14 bytes of data.
	int dataLength = getPayloadLength();
	if ((getFlags() & PADDED_FLAG) == PADDED_FLAG) {
	    padLength = ws.readUnsignedByte();
	    dataLength--;
	    dataLength -= getPadLength();
	    if (getPadLength() >= dataLength) {
		throw new ServiceException(1,
						    "PROTOCOL_ERROR: Receive Data Frame with PadLength "+getPadLength()+" more than dataLen "+dataLength+".");
	    }
	}
	data = ws.readBytes(dataLength);
    }
}
