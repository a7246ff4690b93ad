package LanneTro;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The HTTP/2 side of an HttpClient: the settings of the connection and the header tables its
 * HEADERS frames are encoded and decoded with. An HTTP/2 response carries only the status code
 * (":status"), so the reason phrase of the status line is taken from the standard phrases here.
 */
class Http2Connection
{
    /**
     * The SETTINGS values of the connection.
     */
    static class Settings
    {
        private int maxFrameSize = 16384;

        public int getMaxFrameSize()
        {
            return this.maxFrameSize;
        }

        public void setMaxFrameSize(int value)
        {
            this.maxFrameSize = value;
        }
    }

    private HttpClient client;

    private Settings settings = new Settings();

    /**
     * The header fields the next HEADERS frame encodes.
     */
    Vector headers = new Vector();

    /**
     * The table HEADERS frames are compressed and read with.
     */
    HeaderTable2 headerTable = new HeaderTable2();

    /**
     * The table the header blocks of padded frames are read with.
     */
    HeaderTable2 headerContext = new HeaderTable2();

    /** The frame types (RFC 7540, section 6). */
    static final int TYPE_DATA = 0;
    static final int TYPE_HEADERS = 1;
    static final int TYPE_RST_STREAM = 3;
    static final int TYPE_SETTINGS = 4;
    static final int TYPE_PING = 6;
    static final int TYPE_GOAWAY = 7;
    static final int TYPE_WINDOW_UPDATE = 8;
    static final int TYPE_CONTINUATION = 9;

    static final int FLAG_END_STREAM = 1;
    static final int FLAG_ACK = 1;
    static final int FLAG_END_HEADERS = 4;
    static final int FLAG_PADDED = 8;
    static final int FLAG_PRIORITY = 32;

    /** The bytes a client opens every HTTP/2 connection with, before its SETTINGS frame. */
    private static final byte[] PREFACE = StringUtil4.toBytes("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n");

    /** Whether the preface went out on the connection in use. */
    private boolean prefaceSent = false;

    /** The id of the stream of the current request; client streams take the odd ids from 1. */
    private int streamId = 0;
    private int nextStreamId = 1;

    /** The largest frame payload the server takes (its SETTINGS_MAX_FRAME_SIZE). */
    private int peerMaxFrameSize = 16384;

    /** The window the server's initial stream window gives (its SETTINGS_INITIAL_WINDOW_SIZE). */
    private int peerInitialWindow = 65535;

    /** How many DATA bytes may still be sent on the connection and on the current stream. */
    private long connectionSendWindow = 65535;
    private long streamSendWindow = 65535;

    /** Received bytes that do not make a whole frame yet. */
    private ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** The header block of a HEADERS frame whose CONTINUATION frames are still to come. */
    private ByteArrayOutputStream headerBlock = null;
    private boolean headerBlockEndsStream = false;

    /** Whether the final (not 1xx) headers of the response have been passed on. */
    private boolean responseHeadersDone = false;

    Http2Connection(HttpClient client)
    {
        this.client = client;
    }

    /**
     * Starts a request: on a connection that has not had it yet, sends the preface and the
     * client's SETTINGS (server push off, since no pushed stream is read).
     */
    public void begin()
    {
        this.headerBlock = null;
        this.responseHeadersDone = false;
        if (this.prefaceSent)
            return;
        this.pending.reset();
        this.headerTable.reset();
        this.headerContext.reset();
        this.nextStreamId = 1;
        this.peerMaxFrameSize = 16384;
        this.peerInitialWindow = 65535;
        this.connectionSendWindow = 65535;
        this.client.sendBytes(PREFACE, 1);
        // SETTINGS_ENABLE_PUSH (2) = 0
        writeFrame(TYPE_SETTINGS, 0, 0, new byte[] {0, 2, 0, 0, 0, 0}, 0, 6);
        this.prefaceSent = true;
    }

    /**
     * Opens the request's stream with its header fields, given as name, value, name, value...
     * Connection-specific fields have no place in HTTP/2 and are left out; names go lower case.
     * The header block goes in a HEADERS frame and, beyond the server's frame size, CONTINUATION
     * frames.
     */
    public void sendHeaders(Vector nameValues, boolean endStream)
    {
        this.streamId = this.nextStreamId;
        this.nextStreamId += 2;
        this.streamSendWindow = this.peerInitialWindow;

        this.headers = new Vector();
        for (int i = 0; i + 1 < nameValues.size(); i += 2)
        {
            String name = ((String) nameValues.get(i)).toLowerCase();
            if (HeadersFrame.isHopByHopHeader(name))
                continue;
            this.headers.add(new HeaderField(name, (String) nameValues.get(i + 1)));
        }
        byte[] block = HeadersFrame.encodeHeaders(true, this.headers, this.headerTable);

        int offset = 0;
        int type = TYPE_HEADERS;
        do
        {
            int length = Math.min(block.length - offset, this.peerMaxFrameSize);
            int flags = (offset + length == block.length) ? FLAG_END_HEADERS : 0;
            if (type == TYPE_HEADERS && endStream)
                flags |= FLAG_END_STREAM;
            writeFrame(type, flags, this.streamId, block, offset, length);
            offset += length;
            type = TYPE_CONTINUATION;
        }
        while (offset < block.length);
    }

    /**
     * Sends request body bytes in DATA frames of at most the server's frame size, as far as the
     * flow-control windows allow; while they are spent, the events of the connection are let run
     * until the server's WINDOW_UPDATE frames open them. endStream closes the request side of the
     * stream (with an empty DATA frame when there are no bytes).
     */
    public void sendData(byte[] data, int offset, int length, boolean endStream)
    {
        do
        {
            int count = Math.min(length, this.peerMaxFrameSize);
            while (count > 0 && (this.connectionSendWindow <= 0 || this.streamSendWindow <= 0))
            {
                if (!this.client.isConnected())
                    throw new ServiceException(HttpClient.HTTP2_ERROR, "The connection closed while the request body was being sent.");
                this.client.setAcceptData(true);
                this.client.doEvents();
            }
            count = (int) Math.min(count, Math.min(this.connectionSendWindow, this.streamSendWindow));
            boolean last = endStream && count == length;
            writeFrame(TYPE_DATA, last ? FLAG_END_STREAM : 0, this.streamId, data, offset, count);
            this.connectionSendWindow -= count;
            this.streamSendWindow -= count;
            offset += count;
            length -= count;
        }
        while (length > 0);
    }

    /**
     * Ends the request: the stream is done. A client that does not keep its connection alive says
     * so to the server with GOAWAY (no error) and closes it; the next request opens a new one.
     */
    public void finish()
    {
        this.headerBlock = null;
        if (!this.client.isKeepAlive() && this.prefaceSent)
        {
            // last stream id 0 (no stream of the server is taken), error code NO_ERROR
            writeFrame(TYPE_GOAWAY, 0, 0, new byte[8], 0, 8);
            this.prefaceSent = false;
            this.client.disconnect();
        }
    }

    /**
     * Reads the frames of the received bytes, keeping a frame that is not whole until the rest
     * comes; the line flag of the socket has no meaning here, as frames carry their length. The
     * response of the current stream goes to the client as its HTTP/2 events: 0 for each header
     * field (name, value), 1 at the end of the response headers, 2 for each block of body bytes, 3
     * at the end of the response.
     */
    public void processData(byte[] data, boolean end)
    {
        this.pending.write(data, 0, data.length);
        byte[] buffer = this.pending.toByteArray();
        int position = 0;
        try
        {
            while (buffer.length - position >= 9)
            {
                int length = ((buffer[position] & 0xFF) << 16) | ((buffer[position + 1] & 0xFF) << 8) | (buffer[position + 2] & 0xFF);
                if (buffer.length - position < 9 + length)
                    break;
                int type = buffer[position + 3] & 0xFF;
                int flags = buffer[position + 4] & 0xFF;
                int id = readInt(buffer, position + 5) & 0x7FFFFFFF;
                byte[] payload = new byte[length];
                System.arraycopy(buffer, position + 9, payload, 0, length);
                position += 9 + length;
                processFrame(type, flags, id, payload);
            }
        }
        finally
        {
            // Frames read are dropped even when one of them ended in an error.
            this.pending.reset();
            this.pending.write(buffer, position, buffer.length - position);
        }
    }

    private void processFrame(int type, int flags, int id, byte[] payload)
    {
        switch (type)
        {
            case TYPE_SETTINGS:
                if ((flags & FLAG_ACK) != 0)
                    break;
                for (int i = 0; i + 6 <= payload.length; i += 6)
                {
                    int setting = ((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF);
                    int value = readInt(payload, i + 2);
                    if (setting == 4)
                    {
                        // SETTINGS_INITIAL_WINDOW_SIZE: open streams take the difference
                        this.streamSendWindow += value - this.peerInitialWindow;
                        this.peerInitialWindow = value;
                    }
                    else if (setting == 5)
                    {
                        this.peerMaxFrameSize = value;
                    }
                }
                writeFrame(TYPE_SETTINGS, FLAG_ACK, 0, new byte[0], 0, 0);
                break;

            case TYPE_PING:
                if ((flags & FLAG_ACK) == 0)
                    writeFrame(TYPE_PING, FLAG_ACK, 0, payload, 0, payload.length);
                break;

            case TYPE_WINDOW_UPDATE:
                if (payload.length >= 4)
                {
                    int increment = readInt(payload, 0) & 0x7FFFFFFF;
                    if (id == 0)
                        this.connectionSendWindow += increment;
                    else if (id == this.streamId)
                        this.streamSendWindow += increment;
                }
                break;

            case TYPE_GOAWAY:
            {
                this.prefaceSent = false;
                int lastStream = payload.length >= 4 ? readInt(payload, 0) & 0x7FFFFFFF : 0;
                int error = payload.length >= 8 ? readInt(payload, 4) : 0;
                if (error != 0 || (this.streamId > lastStream && this.client.responseState != 4))
                    throw new ServiceException(HttpClient.HTTP2_ERROR, "The server ended the HTTP/2 connection (GOAWAY, error code " + error + ").");
                break;
            }

            case TYPE_RST_STREAM:
                if (id == this.streamId)
                    throw new ServiceException(HttpClient.HTTP2_ERROR, "The server reset the HTTP/2 stream (RST_STREAM, error code " + (payload.length >= 4 ? readInt(payload, 0) : 0) + ").");
                break;

            case TYPE_HEADERS:
            {
                int start = 0;
                int pad = 0;
                if ((flags & FLAG_PADDED) != 0)
                {
                    pad = payload[0] & 0xFF;
                    start = 1;
                }
                if ((flags & FLAG_PRIORITY) != 0)
                    start += 5;
                this.headerBlock = new ByteArrayOutputStream();
                this.headerBlock.write(payload, start, payload.length - start - pad);
                this.headerBlockEndsStream = (flags & FLAG_END_STREAM) != 0;
                if ((flags & FLAG_END_HEADERS) != 0)
                    endHeaderBlock(id);
                break;
            }

            case TYPE_CONTINUATION:
                if (this.headerBlock != null)
                {
                    this.headerBlock.write(payload, 0, payload.length);
                    if ((flags & FLAG_END_HEADERS) != 0)
                        endHeaderBlock(id);
                }
                break;

            case TYPE_DATA:
            {
                int start = 0;
                int pad = 0;
                if ((flags & FLAG_PADDED) != 0)
                {
                    pad = payload[0] & 0xFF;
                    start = 1;
                }
                // The window the frame took is given back to the server at once.
                if (payload.length > 0)
                {
                    writeWindowUpdate(0, payload.length);
                    if ((flags & FLAG_END_STREAM) == 0)
                        writeWindowUpdate(id, payload.length);
                }
                if (id != this.streamId)
                    break;
                int count = payload.length - start - pad;
                if (count > 0)
                {
                    byte[] body = new byte[count];
                    System.arraycopy(payload, start, body, 0, count);
                    this.client.onHttp2Event(2, body);
                }
                if ((flags & FLAG_END_STREAM) != 0)
                    this.client.onHttp2Event(3, null);
                break;
            }

            default:
                // PRIORITY, PUSH_PROMISE (push is off) and unknown types are ignored.
                break;
        }
    }

    /**
     * Decodes a whole header block; the fields of the current stream go to the client. Interim
     * (1xx) responses and trailers pass their fields on without ending the response headers.
     */
    private void endHeaderBlock(int id)
    {
        byte[] block = this.headerBlock.toByteArray();
        this.headerBlock = null;
        // Dynamic table size updates come first in a block; the table here keeps all entries.
        int start = 0;
        while (start < block.length && (block[start] & 0xE0) == 0x20)
        {
            boolean more = (block[start] & 0x1F) == 0x1F;
            start++;
            while (more && start < block.length)
                more = (block[start++] & 0x80) != 0;
        }
        byte[] fields = new byte[block.length - start];
        System.arraycopy(block, start, fields, 0, fields.length);
        Vector decoded = HeadersFrame.decodeHeaders(fields, 0, fields.length, this.headerContext);
        if (id != this.streamId)
            return;

        boolean interim = false;
        for (int i = 0; i < decoded.size(); i++)
        {
            HeaderField field = (HeaderField) decoded.get(i);
            if (field.getName().equals(":status") && field.getValue().startsWith("1"))
                interim = true;
            Vector pair = new Vector();
            pair.add(field.getName());
            pair.add(field.getValue());
            this.client.onHttp2Event(0, pair);
        }
        if (!interim && !this.responseHeadersDone)
        {
            this.responseHeadersDone = true;
            this.client.onHttp2Event(1, null);
        }
        if (this.headerBlockEndsStream)
            this.client.onHttp2Event(3, null);
    }

    private void writeWindowUpdate(int id, int increment)
    {
        byte[] payload = new byte[4];
        writeInt(payload, 0, increment & 0x7FFFFFFF);
        writeFrame(TYPE_WINDOW_UPDATE, 0, id, payload, 0, 4);
    }

    /**
     * Sends one frame: the 9-byte header (length, type, flags, stream id) and the payload.
     */
    private void writeFrame(int type, int flags, int id, byte[] payload, int offset, int length)
    {
        byte[] frame = new byte[9 + length];
        frame[0] = (byte) (length >>> 16);
        frame[1] = (byte) (length >>> 8);
        frame[2] = (byte) length;
        frame[3] = (byte) type;
        frame[4] = (byte) flags;
        writeInt(frame, 5, id & 0x7FFFFFFF);
        if (length > 0)
            System.arraycopy(payload, offset, frame, 9, length);
        this.client.sendBytes(frame, type == TYPE_DATA ? 2 : 1);
    }

    private static int readInt(byte[] b, int offset)
    {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int offset, int value)
    {
        b[offset] = (byte) (value >>> 24);
        b[offset + 1] = (byte) (value >>> 16);
        b[offset + 2] = (byte) (value >>> 8);
        b[offset + 3] = (byte) value;
    }

    public Settings getSettings()
    {
        return this.settings;
    }

    /**
     * Back to a new connection: default settings, empty header tables.
     */
    public void reset()
    {
        this.settings = new Settings();
        this.headers = new Vector();
        this.headerTable.reset();
        this.headerContext.reset();
        this.prefaceSent = false;
        this.streamId = 0;
        this.nextStreamId = 1;
        this.pending.reset();
        this.headerBlock = null;
    }

    /** The standard reason phrase of an HTTP status code, as "Not Found" for 404; "" for others. */
    public static String getReasonPhrase(int statusCode)
    {
        switch (statusCode)
        {
            case 100: return "Continue";
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 203: return "Non-Authoritative Information";
            case 204: return "No Content";
            case 205: return "Reset Content";
            case 206: return "Partial Content";
            case 300: return "Multiple Choices";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 305: return "Use Proxy";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 412: return "Precondition Failed";
            case 413: return "Content Too Large";
            case 414: return "URI Too Long";
            case 415: return "Unsupported Media Type";
            case 416: return "Range Not Satisfiable";
            case 417: return "Expectation Failed";
            case 421: return "Misdirected Request";
            case 422: return "Unprocessable Content";
            case 426: return "Upgrade Required";
            case 428: return "Precondition Required";
            case 429: return "Too Many Requests";
            case 431: return "Request Header Fields Too Large";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            case 505: return "HTTP Version Not Supported";
            default: return "";
        }
    }
}
