package GardeZa;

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
}
