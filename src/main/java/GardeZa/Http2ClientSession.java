package GardeZa;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Per-session state holder for HttpClient. Holds HTTP/2 header tables,
 * stream ids, connection settings and flow control windows, and passes
 * written frames on to the client.
 */
class Http2ClientSession
{
    // Header compression state
    private HeaderTable encodeTable;         // For compressing outgoing headers
    private HeaderTable decodeTable;         // For decompressing incoming headers
    
    // Stream management
    private CodecContext frameWriter;
    /**
     * Client streams use odd ids: 1, 3, 5 and so on.
     */
    private int nextStreamId;                // Next client stream ID (odd numbers)
    
    // Flow control
    public int localWindow;                // 65535
    public int peerWindow;               // 65535

    // Parent client reference
    private HttpConnection transport;
    
    /**
     * Settings start at -1 but are set to their defaults at once by reset() in the constructor.
     */
    private int localMaxFrameSize;
    private int remoteWindow;
    private int initialWindow;
    private int maxStreams;
    private int maxHeaderList;
    private int maxFrameSize;
    private int headerTableSize;
    
    private boolean prefaceSent;
    private String authority;

    /**
     * Names of the headers sent without indexing, as set with HTTP2HeadersWithoutIndexing.
     */
    private String headersWithoutIndexing = "";

    /**
     * Bytes received and not yet taken as whole frames.
     */
    private ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * The header block of a HEADERS frame until its END_HEADERS, and whether that frame ended
     * the stream.
     */
    private ByteArrayOutputStream headerBlock = null;
    private boolean headerBlockEndsStream;

    /**
     * True from the request's headers until its response has ended; a second header block within
     * one response holds trailers.
     */
    private boolean responseOpen;
    private boolean responseHeadersDone;

    /**
     * Sizes of the entries of the decoding table's dynamic part, newest first, and their sum
     * (RFC 7541 4.1); the peer evicts from the oldest once the sum passes the table's maximum.
     */
    private Vector dynamicSizes = new Vector();
    private int dynamicSize;
    private int dynamicMax = 4096;
    
    /**
     * Constructor.
     *
     * @param transport The parent HttpClient instance
     */
    Http2ClientSession( HttpConnection transport )
    {
        encodeTable = new HeaderTable();
        decodeTable = new HeaderTable();
        frameWriter = null;
        this.transport = transport;
        this.localMaxFrameSize = -1;
        this.remoteWindow = -1;
        this.initialWindow = -1;
        this.maxStreams = -1;
        this.maxHeaderList = -1;
        this.maxFrameSize = -1;
        this.headerTableSize = -1;
        this.prefaceSent = false;
        this.authority = "";
        // reset() needs the header tables already created above it.
        reset();
    }

    /**
     * Reset session state to initial values.
     */
    public void reset()
    {
        // Reset compression tables
        frameWriter = null;
        encodeTable.reset();
        decodeTable.reset();
        
        // Reset settings to defaults
        localMaxFrameSize = 4096;
        remoteWindow = 0;
        initialWindow = 100;
        maxStreams = 65535;
        maxHeaderList = 65535;
        maxFrameSize = 16384;
        headerTableSize = 32768;

        // Reset state
        prefaceSent = false;
        nextStreamId = 1;
        
        // Reset flow control
        localWindow = 65535;
        peerWindow = 65535;

        // Reset the frames being read
        received = new ByteArrayOutputStream();
        headerBlock = null;
        responseOpen = false;
        responseHeadersDone = false;
        dynamicSizes = new Vector();
        dynamicSize = 0;
        dynamicMax = 4096;
    }

    /**
     * Send the connection preface followed by the initial frames.
     */
    public void sendPreface()
    {
        transport.writeLine("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n");
        
        ExtendedAttributes settingsFrame = new ExtendedAttributes();
        settingsFrame.setOffset(initialWindow);
        settingsFrame.setLength(maxStreams);
        
        byte[] settingsBytes = settingsFrame.serialize();
        writeBytes( settingsBytes );
        
        SizedPayloadBlock windowUpdate = new SizedPayloadBlock();
        windowUpdate.setVersion( maxStreams );
        
        byte[] windowBytes = windowUpdate.serialize();
        writeBytes( windowBytes );
        
        // Update local window to reflect the update we just sent
        localWindow += maxStreams;
        
        prefaceSent = true;
    }

    /**
     * Start writing HEADERS for a new stream.
     *
     * @param headers Headers as Vector of Vectors
     * @param endStream True if this ends the stream (no body)
     */
    public void sendHeaders( Vector headers, boolean endStream )
    {
        frameWriter = new CodecContext(this);
        frameWriter.setStreamId( nextStreamId );
        
        frameWriter.writeHeaders( headers, endStream );
        responseOpen = true;
        responseHeadersDone = false;
        
        // Moves on by two, so the next stream keeps an odd id.
        nextStreamId += 2;
    }

    /**
     * Write DATA for current stream.
     *
     * @param data DATA to write
     * @param offset Start offset in data array
     * @param length Number of bytes to write
     * @param endStream True if this is the last DATA for the stream
     */
    public void sendData( byte[] data, int offset, int length, boolean endStream )
    {
        // frameWriter is null after reset() or close(), so this throws until sendHeaders has been
        // called.
        if( frameWriter.getStream() != null )
        {
            frameWriter.writeData( data, offset, length, endStream );
        }
    }

    /**
     * Complete the current frame.
     */
    public void flushFrames()
    {
        if( frameWriter.getStream() != null )
        {
            frameWriter.finishFrame();
        }
    }

    /**
     * Close the request and clean up state.
     */
    public void close()
    {
        reset();
    }
    
    /**
     * Flush written frames to network.
     */
    public void flush()
    {
        transport.flushOutput();
    }

    /**
     * Get the encoding (outgoing) header table.
     */
    public HeaderTable getEncodeTable()
    {
        return encodeTable;
    }

    /**
     * Get the decoding (incoming) header table.
     */
    public HeaderTable getDecodeTable()
    {
        return decodeTable;
    }

    /**
     * Get the log level from the transport.
     */
    public int getLogLevel()
    {
        return transport.getLogLevel();
    }

    /**
     * Get current remote window.
     */
    public int getRemoteWindow()
    {
        return remoteWindow;
    }

    /**
     * Get max concurrent streams.
     */
    public int getMaxStreams()
    {
        return maxStreams;
    }

    /**
     * Get max header list size.
     */
    public int getMaxHeaderList()
    {
        return maxHeaderList;
    }

    /**
     * Get max frame size.
     */
    public int getMaxFrameSize()
    {
        return maxFrameSize;
    }

    /**
     * Get the authority.
     */
    public String getAuthority()
    {
        return authority;
    }
    
    /**
     * Setter methods for individual settings.
     */
    public void setLocalMaxFrameSize(int value) { this.localMaxFrameSize = value; }
    public void setRemoteWindow(int value) { this.remoteWindow = value; }
    public void setInitialWindow(int value) { this.initialWindow = value; }
    public void setMaxHeaderList(int value) { this.maxHeaderList = value; }
    public void setMaxFrameSize(int value) { this.maxFrameSize = value; }
    public void setHeaderTableSize(int value) { this.headerTableSize = value; }
    public void setAuthority(String value) { this.authority = value; }
    public String getHeadersWithoutIndexing() { return headersWithoutIndexing; }
    public void setHeadersWithoutIndexing(String value) { this.headersWithoutIndexing = value; }
    
    /**
     * Check if preface has been sent.
     */
    public boolean isPrefaceSent()
    {
        return prefaceSent;
    }
    
    /**
     * Send a further header block.
     */
    public void sendContinuation( byte[] headerBlock, boolean endHeaders )
    {
        if( frameWriter.getStream() != null )
        {
            frameWriter.writeContinuation( headerBlock, endHeaders );
        }
    }
    
    /**
     * Write bytes to the network.
     */
    public void writeBytes( byte[] data )
    {
        transport.writeBytes( data );
    }
    
    /**
     * Write bytes to the network with offset and length.
     */
    public void writeRange( byte[] data, int offset, int length, int streamId )
    {
        transport.writeChunksSized( data, offset, length, streamId );
    }
    
    /**
     * Pass an event to the transport.
     */
    public void writeSetting( int id, Object value )
    {
        transport.onHttp2Event( id, value );
    }
    
    /**
     * Add a regular header.
     */
    public void addHeader( String headerName, String headerValue )
    {
        transport.logMessage( headerName, headerValue );
    }
    
    /**
     * Add a trailer header.
     */
    public void addTrailer( String trailerName, String trailerValue )
    {
        transport.logRequestInfo( trailerName, trailerValue );
    }

    /**
     * Take bytes received from the server. Whole frames are read and passed to the transport as
     * events: 0 a header (a Vector of name and value), 1 the end of the headers, 2 body data, 3 the
     * end of the response. SETTINGS and PING are acknowledged, and the windows are kept open.
     *
     * @param data The bytes received
     * @param line True when the socket, in line mode, took its end-of-line bytes off the end of
     *             the piece; they are put back, as OutputFileWriter does
     */
    public void onData( byte[] data, boolean line )
    {
        received.write( data, 0, data.length );
        if( line )
        {
            byte[] eol = transport.getSendBuffer();
            received.write( eol, 0, eol.length );
        }
        byte[] buf = received.toByteArray();
        int pos = 0;
        while( buf.length - pos >= 9 )
        {
            int length = ((buf[pos] & 0xff) << 16) | ((buf[pos + 1] & 0xff) << 8) | (buf[pos + 2] & 0xff);
            if( buf.length - pos < 9 + length )
            {
                break;
            }
            int type = buf[pos + 3] & 0xff;
            int flags = buf[pos + 4] & 0xff;
            int streamId = readInt( buf, pos + 5 ) & 0x7fffffff;
            byte[] frame = new byte[9 + length];
            System.arraycopy( buf, pos, frame, 0, frame.length );
            pos += frame.length;
            onFrame( type, flags, streamId, frame, 9, length );
        }
        received = new ByteArrayOutputStream();
        received.write( buf, pos, buf.length - pos );
    }

    private void onFrame( int type, int flags, int streamId, byte[] frame, int offset, int length )
    {
        switch( type )
        {
            case 0: // DATA
            {
                int pad = 0;
                if( (flags & 8) != 0 )
                {
                    pad = frame[offset] & 0xff;
                    offset++;
                    length--;
                }
                int count = length - pad;
                if( count > 0 )
                {
                    byte[] body = new byte[count];
                    System.arraycopy( frame, offset, body, 0, count );
                    transport.onHttp2Event( 2, body );
                }
                if( length > 0 )
                {
                    // Give the flow-controlled bytes back to the connection and to the stream.
                    sendWindowUpdate( 0, length + (flags & 8) / 8 );
                    if( (flags & 1) == 0 )
                    {
                        sendWindowUpdate( streamId, length + (flags & 8) / 8 );
                    }
                }
                if( (flags & 1) != 0 )
                {
                    endResponse();
                }
                break;
            }
            case 1: // HEADERS
            {
                int pad = 0;
                if( (flags & 8) != 0 )
                {
                    pad = frame[offset] & 0xff;
                    offset++;
                    length--;
                }
                if( (flags & 0x20) != 0 )
                {
                    // Stream dependency and weight.
                    offset += 5;
                    length -= 5;
                }
                headerBlock = new ByteArrayOutputStream();
                headerBlock.write( frame, offset, length - pad );
                headerBlockEndsStream = (flags & 1) != 0;
                if( (flags & 4) != 0 )
                {
                    endHeaderBlock();
                }
                break;
            }
            case 9: // CONTINUATION
            {
                if( headerBlock != null )
                {
                    headerBlock.write( frame, offset, length );
                    if( (flags & 4) != 0 )
                    {
                        endHeaderBlock();
                    }
                }
                break;
            }
            case 3: // RST_STREAM
            {
                transport.logRequestInfo( "Stream " + streamId + " reset by the server, error code " + readInt( frame, offset ), "Info" );
                endResponse();
                break;
            }
            case 4: // SETTINGS
            {
                if( (flags & 1) == 0 )
                {
                    for( int i = offset; i + 6 <= offset + length; i += 6 )
                    {
                        int id = ((frame[i] & 0xff) << 8) | (frame[i + 1] & 0xff);
                        int value = readInt( frame, i + 2 );
                        switch( id )
                        {
                            case 1: setHeaderTableSize( value ); break;
                            case 4: setRemoteWindow( value ); break;
                            case 5: setMaxFrameSize( value ); break;
                            case 6: setMaxHeaderList( value ); break;
                            default: break;
                        }
                    }
                    ExtendedAttributes ack = new ExtendedAttributes();
                    ack.setFlagged();
                    writeBytes( ack.serialize() );
                }
                break;
            }
            case 6: // PING
            {
                if( (flags & 1) == 0 )
                {
                    PacketHeader pong = new PacketHeader();
                    byte[] payload = new byte[length];
                    System.arraycopy( frame, offset, payload, 0, length );
                    pong.setMajorVersion( 6 );
                    pong.setMinorVersion( 1 );
                    pong.setData( payload );
                    writeBytes( pong.serialize() );
                }
                break;
            }
            case 7: // GOAWAY
            {
                int lastStream = readInt( frame, offset ) & 0x7fffffff;
                transport.logRequestInfo( "GOAWAY received, last stream " + lastStream + ", error code " + readInt( frame, offset + 4 ), "Info" );
                // A stream above the last one the server takes will not be answered.
                if( frameWriter == null || frameWriter.getStreamId() > lastStream )
                {
                    endResponse();
                }
                break;
            }
            case 8: // WINDOW_UPDATE
            {
                if( streamId == 0 )
                {
                    peerWindow += readInt( frame, offset ) & 0x7fffffff;
                }
                break;
            }
            default:
                // PRIORITY, PUSH_PROMISE (push is not enabled) and unknown types are ignored.
                break;
        }
    }

    private void endResponse()
    {
        if( responseOpen )
        {
            responseOpen = false;
            transport.onHttp2Event( 3, null );
        }
    }

    private void sendWindowUpdate( int streamId, int increment )
    {
        SizedPayloadBlock update = new SizedPayloadBlock();
        update.setVersion( increment );
        update.setFlags( streamId );
        writeBytes( update.serialize() );
    }

    /**
     * The header block is whole: the response's headers go to the transport one by one followed by
     * the end of the headers; a later block of the same response holds trailers.
     */
    private void endHeaderBlock()
    {
        Vector fields = decodeHeaders( headerBlock.toByteArray() );
        headerBlock = null;
        for( int i = 0; i < fields.size(); i++ )
        {
            HeaderField field = (HeaderField)fields.get( i );
            if( responseHeadersDone )
            {
                addTrailer( field.getName(), field.getValue() );
            }
            else
            {
                Vector pair = new Vector();
                pair.add( field.getName() );
                pair.add( field.getValue() );
                transport.onHttp2Event( 0, pair );
            }
        }
        if( !responseHeadersDone )
        {
            responseHeadersDone = true;
            transport.onHttp2Event( 1, null );
        }
        if( headerBlockEndsStream )
        {
            endResponse();
        }
    }

    /**
     * HPACK (RFC 7541) header block decoding with the decoding table: indexed fields, literals
     * with incremental indexing (added to the table's dynamic part at 62), without indexing and
     * never indexed, and table size updates.
     */
    private Vector decodeHeaders( byte[] block )
    {
        Vector fields = new Vector();
        int[] pos = new int[] { 0 };
        while( pos[0] < block.length )
        {
            int b = block[pos[0]] & 0xff;
            if( (b & 0x80) != 0 )
            {
                HeaderField entry = decodeTable.getEntry( readInteger( block, pos, 7 ) );
                fields.add( new HeaderField( entry.getName(), entry.getValue() ) );
            }
            else if( (b & 0xe0) == 0x20 )
            {
                dynamicMax = readInteger( block, pos, 5 );
                evict( 0 );
            }
            else
            {
                int prefix = (b & 0x40) != 0 ? 6 : 4;
                int index = readInteger( block, pos, prefix );
                String name = index > 0 ? decodeTable.getEntry( index ).getName() : readString( block, pos );
                String value = readString( block, pos );
                fields.add( new HeaderField( name, value ) );
                if( prefix == 6 )
                {
                    int size = name.length() + value.length() + 32;
                    evict( size );
                    if( size <= dynamicMax )
                    {
                        decodeTable.insertEntry( 62, name, value );
                        dynamicSizes.add( 0, Integer.valueOf( size ) );
                        dynamicSize += size;
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Drops the oldest dynamic entries until an entry of the given size fits.
     */
    private void evict( int room )
    {
        while( dynamicSizes.size() > 0 && dynamicSize + room > dynamicMax )
        {
            int last = dynamicSizes.size() - 1;
            dynamicSize -= ((Integer)dynamicSizes.remove( last )).intValue();
            decodeTable.removeEntry( 62 + last );
        }
    }

    private static int readInteger( byte[] block, int[] pos, int prefixBits )
    {
        int max = (1 << prefixBits) - 1;
        int value = block[pos[0]++] & max;
        if( value < max )
        {
            return value;
        }
        int shift = 0;
        int b;
        do
        {
            b = block[pos[0]++] & 0xff;
            value += (b & 127) << shift;
            shift += 7;
        }
        while( (b & 128) != 0 );
        return value;
    }

    private static String readString( byte[] block, int[] pos )
    {
        boolean huffman = (block[pos[0]] & 0x80) != 0;
        int length = readInteger( block, pos, 7 );
        byte[] bytes = new byte[length];
        System.arraycopy( block, pos[0], bytes, 0, length );
        pos[0] += length;
        return huffman ? BitTableCodec.decode( bytes ) : new String( bytes, StandardCharsets.UTF_8 );
    }

    private static int readInt( byte[] buf, int pos )
    {
        return ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
    }
}
