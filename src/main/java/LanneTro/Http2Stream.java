package LanneTro;

import java.util.Vector;

/**
 * The client stream an Http2Session opened: its request header fields go out HPACK-encoded in a
 * HEADERS frame (and CONTINUATION frames beyond the session's frame size), its body in DATA frames.
 * Once the stream is ended, getOutputStream() gives null and the session sends no more on it.
 */
class Http2Stream
{
    private static final int TYPE_DATA = 0;
    private static final int TYPE_HEADERS = 1;
    private static final int TYPE_CONTINUATION = 9;
    private static final int FLAG_END_STREAM = 1;
    private static final int FLAG_END_HEADERS = 4;

    private Http2Session session;
    private int id = 0;

    Http2Stream(Http2Session session)
    {
        this.session = session;
    }

    /**
     * The session the stream writes to; null once the stream is ended.
     */
    public Http2Session getOutputStream()
    {
        return session;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * headers holds the HeaderField entries of the request.
     */
    public void open(Vector headers, boolean endOfStream)
    {
        byte[] block = HeadersFrame.encodeHeaders(true, headers, session.getOutHeaders());
        int offset = 0;
        int type = TYPE_HEADERS;
        do
        {
            int length = Math.min(block.length - offset, session.getMaxFrameSize());
            int flags = (offset + length == block.length) ? FLAG_END_HEADERS : 0;
            if (type == TYPE_HEADERS && endOfStream)
                flags |= FLAG_END_STREAM;
            writeFrame(type, flags, block, offset, length);
            offset += length;
            type = TYPE_CONTINUATION;
        }
        while (offset < block.length);

        if (endOfStream)
            session = null;
    }

    /**
     * Sends the bytes in DATA frames of at most the session's frame size; endOfStream ends the
     * stream with the last of them.
     */
    public void send(byte[] data, int offset, int length, boolean endOfStream)
    {
        do
        {
            int count = Math.min(length, session.getMaxFrameSize());
            writeFrame(TYPE_DATA, (endOfStream && count == length) ? FLAG_END_STREAM : 0, data, offset, count);
            session.remoteWindow -= count;
            offset += count;
            length -= count;
        }
        while (length > 0);

        if (endOfStream)
            session = null;
    }

    public void send(byte[] data, boolean endOfStream)
    {
        send(data, 0, data.length, endOfStream);
    }

    /**
     * Ends the stream with an empty DATA frame.
     */
    public void flush()
    {
        send(new byte[0], true);
    }

    private void writeFrame(int type, int flags, byte[] payload, int offset, int length)
    {
        byte[] frame = new byte[9 + length];
        frame[0] = (byte) (length >>> 16);
        frame[1] = (byte) (length >>> 8);
        frame[2] = (byte) length;
        frame[3] = (byte) type;
        frame[4] = (byte) flags;
        int streamId = id & 0x7FFFFFFF;
        frame[5] = (byte) (streamId >>> 24);
        frame[6] = (byte) (streamId >>> 16);
        frame[7] = (byte) (streamId >>> 8);
        frame[8] = (byte) streamId;
        System.arraycopy(payload, offset, frame, 9, length);
        session.writeRaw(frame);
    }
}
