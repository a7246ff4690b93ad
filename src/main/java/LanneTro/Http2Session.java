/*
 * Keeps the HTTP/2 state for one connection: the peer settings values, two header tables, window
 * counters and the single current stream. The constructor resets everything through initialize().
 * sendPreface writes the preface plus two frames built from PageOptions and SequencedPacket.
 * openStream must run before sendData, sendChunk or flush, because they dereference the current
 * stream. Raw writes, events and logging are forwarded to the Connection4 given to the
 * constructor.
 */
package LanneTro;

import java.util.Vector;

class Http2Session
{
    public HeaderTable getInHeaders()
    {
        return inHeaders;
    }

    public HeaderTable getOutHeaders()
    {
        return outHeaders;
    }

    public int getInputIndex()
    {
        return connection.getIndex();
    }

    public int getPushEnabled()
    {
        return pushEnabled;
    }

    public int getInitialWindow()
    {
        return initialWindow;
    }

    public int getConnectionWindow()
    {
        return connectionWindow;
    }

    public int getMaxFrameSize()
    {
        return maxFrameSize;
    }

    public String getName()
    {
        return name;
    }

    public void setTableSize(int newValue)
    {
        tableSize = newValue;
    }

    public void setPushEnabled(int newValue)
    {
        pushEnabled = newValue;
    }

    public void setMaxConcurrent(int newValue)
    {
        maxConcurrent = newValue;
    }

    public void setConnectionWindow(int newValue)
    {
        connectionWindow = newValue;
    }

    public void setMaxFrameSize(int newValue)
    {
        maxFrameSize = newValue;
    }

    public void setMaxHeaderSize(int newValue)
    {
        maxHeaderSize = newValue;
    }

    public void setName(String newValue)
    {
        name = newValue;
    }

    public boolean isPrefaceSent()
    {
        return prefaceSent;
    }

    Http2Session(Connection4 connection)
    {
        this.connection = connection;
        initialize();
    }

    /**
     * The values set here replace the -1 field defaults, so every instance starts with table size
     * 4096, push flag 0, 100 concurrent streams, 65535 for both windows, frame size 16384 and
     * header size 32768. Stream ids restart at 1 and the current stream is dropped.
     */
    public void initialize()
    {
        currentStream = null;
        inHeaders.clear();
        outHeaders.clear();

        tableSize = 4096;
        pushEnabled = 0;
        maxConcurrent = 100;
        initialWindow = 65535;
        connectionWindow = 65535;
        maxFrameSize = 16384;
        maxHeaderSize = 32768;

        prefaceSent = false;
        nextStreamId = 1;
        localWindow = WINDOW_SIZE;
        remoteWindow = WINDOW_SIZE;
    }

    public void sendPreface()
    {
        // HTTP/2 connection preface.
        this.connection.writeText("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n");

        // The preface string must come before these frames. maxConcurrent and initialWindow hold
        // the initialize() values unless a setter changed them first.
        PageOptions settings = new PageOptions();
        settings.setFirstColumn(this.maxConcurrent);
        settings.setLastColumn(this.initialWindow);
        this.writeRaw(settings.toBytes());
        
        SequencedPacket update = new SequencedPacket();
        update.setSequence(this.initialWindow);
        this.writeRaw(update.toBytes());
        // The window update raises the local window by initialWindow, so with the defaults it goes
        // from 65535 to 131070.
        localWindow += this.initialWindow;
        this.prefaceSent = true;
    }

    /**
     * Ids advance by 2 from 1, giving 1, 3, 5, since HTTP/2 uses odd ids for client-opened
     * streams. Each call replaces currentStream, so only the newest stream can send.
     */
    public void openStream(Vector headers, boolean endOfStream)
    {
        this.currentStream = new Http2Stream(this);
        this.currentStream.setId(nextStreamId);
        this.currentStream.open(headers, endOfStream);
        this.nextStreamId += 2;
    }

    public void sendData(byte[] array, int offset, int length, boolean endOfStream)
    {
        // A null currentStream, before any openStream or after initialize, throws here; a stream
        // without an output stream silently drops the data.
        if (this.currentStream.getOutputStream() != null)
        {
            this.currentStream.send(array, offset, length, endOfStream);
        }
    }

    public void flush()
    {
        if (this.currentStream.getOutputStream() != null)
        {
            this.currentStream.flush();
        }
    }

    /**
     * Same as initialize(): settings, windows, stream ids and the preface flag all return to their
     * defaults.
     */
    public void resetState()
    {
        initialize();
    }

    public void flushOutput()
    {
        this.connection.flushBuffer();
    }

    public void sendChunk(byte[] chunk, boolean endOfStream)
    {
        if (this.currentStream.getOutputStream() != null)
        {
            this.currentStream.send(chunk, endOfStream);
        }
    }

    public void writeRaw(byte[] bytes)
    {
        this.connection.writeBytes(bytes);
    }

    public void writeRawRange(byte[] bytes, int offset, int count, int priority)
    {
        this.connection.writeRange(bytes, offset, count, priority);
    }

    public void sendEvent(int eventId, Object args)
    {
        this.connection.emitEvent(eventId, args);
    }

    public void logInfo(String module, String message)
    {
        this.connection.logInfo(module, message);
    }

    public void logWarning(String module, String message)
    {
        this.connection.logWarning(module, message);
    }

    private final int WINDOW_SIZE = 65535;
    private Connection4 connection;
    private HeaderTable inHeaders = new HeaderTable();
    private HeaderTable outHeaders = new HeaderTable();
    private Http2Stream currentStream = null;

    private boolean prefaceSent = false;
    private int nextStreamId = 1;
    private int tableSize = -1;
    private int pushEnabled = -1;
    private int maxConcurrent = -1;
    private int initialWindow = -1;
    private int connectionWindow = -1;
    private int maxFrameSize = -1;
    private int maxHeaderSize = -1;
    /**
     * These public window counters start at 65535 and are reset by initialize(); sendPreface is
     * the only shown code that changes localWindow.
     */
    public int localWindow = WINDOW_SIZE;
    public int remoteWindow = WINDOW_SIZE;
    private String name = "";
}
