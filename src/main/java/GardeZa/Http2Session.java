/*
 * Tracks one HTTP/2 client connection over an HttpConnection, holding the settings, both HPACK
 * tables, the flow-control windows and a single current stream, and handing all byte output to the
 * transport. resetSettings, run by the constructor and by reset, restores every default and
 * restarts stream numbering. sendConnectionPreface goes first on a connection, then openStream,
 * after which writeData, writeStreamData and closeStream act on that stream.
 */
package GardeZa;

import java.util.Vector;

class Http2Session {
	private HttpConnection transport = null;
	private HpackStaticTable encoderTable = new HpackStaticTable();
	private HpackStaticTable decoderTable = new HpackStaticTable();
	private Stream currentStream = null;

	private boolean prefaceSent = false;
	private int nextStreamId = 1;

	/**
	 * These -1 values never survive construction, because the constructor calls resetSettings.
	 */
	private int headerTableSize = -1;
	private int enablePush = -1;
	private int maxConcurrentStreams = -1;
	private int initialWindowSize = -1;
	private int connectionWindowSize = -1;
	private int maxFrameSize = -1;
	private int maxHeaderListSize = -1;
	/**
	 * Flow-control counters start at 65535, are restored to it by resetSettings, and are public,
	 * so they can be changed from outside.
	 */
	public int sendWindow = 65535;
	public int receiveWindow = 65535;
	private String description = "";

	public HpackStaticTable getEncoderTable() {
		return encoderTable;
	}

	public HpackStaticTable getDecoderTable() {
		return decoderTable;
	}

	public int getTransportAvailable() {
		return transport.available();
	}

	public int getEnablePush() {
		return enablePush;
	}

	public int getInitialWindowSize() {
		return initialWindowSize;
	}

	public int getConnectionWindowSize() {
		return connectionWindowSize;
	}

	public int getMaxFrameSize() {
		return maxFrameSize;
	}

	public String getDescription() {
		return description;
	}

	public void setHeaderTableSize(int headerTableSize) {
		this.headerTableSize = headerTableSize;
	}

	public void setEnablePush(int enablePush) {
		this.enablePush = enablePush;
	}

	public void setMaxConcurrentStreams(int maxConcurrentStreams) {
		this.maxConcurrentStreams = maxConcurrentStreams;
	}

	public void setConnectionWindowSize(int connectionWindowSize) {
		this.connectionWindowSize = connectionWindowSize;
	}

	public void setMaxFrameSize(int maxFrameSize) {
		this.maxFrameSize = maxFrameSize;
	}

	public void setMaxHeaderListSize(int maxHeaderListSize) {
		this.maxHeaderListSize = maxHeaderListSize;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isPrefaceSent() {
		return prefaceSent;
	}

	Http2Session(HttpConnection s) {
		transport = s;
		resetSettings();
	}

	public void resetSettings() {
		currentStream = null;
		// Both HPACK tables are reset together with the settings, so the encoder and decoder start
		// over at the same time.
		encoderTable.resetTable();
		decoderTable.resetTable();
		headerTableSize = 4096;
		enablePush = 0;
		maxConcurrentStreams = 100;
		initialWindowSize = 65535;
		connectionWindowSize = 65535;
		maxFrameSize = 16384;
		maxHeaderListSize = 32768;
		prefaceSent = false;
		// Client streams use odd ids, giving 1, then 3, 5 and so on, one per openStream.
		nextStreamId = 1;
		sendWindow = 65535;
		receiveWindow = 65535;
	}

	// sends the client connection preface, the initial settings and a window update
	public void sendConnectionPreface() {
		transport.writeText("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n");

		// The settings message carries only maxConcurrentStreams and initialWindowSize, which are
		// 100 and 65535 by default.
		ProtoMessage settings = new ProtoMessage();
		settings.setThirdValue(maxConcurrentStreams);
		settings.setFourthValue(initialWindowSize);

		writeRaw(settings.serialize());

		WindowUpdateFrame windowFrame = new WindowUpdateFrame();
		windowFrame.setWindowIncrement(initialWindowSize);
		writeRaw(windowFrame.serialize());
		// The window update enlarges the window, so with the defaults receiveWindow goes from 65535
		// to 131070.
		receiveWindow += initialWindowSize;

		prefaceSent = true;
	}

	public void openStream(Vector headers, boolean endStream) {
		// Each call replaces currentStream, so later writes reach only the newest stream. The
		// headers go out before nextStreamId advances, so the first stream uses id 1.
		currentStream = new Stream(this);
		currentStream.setStreamId(nextStreamId);
		currentStream.sendHeaders(headers, endStream);
		nextStreamId += 2;
	}

	public void writeData(byte[] data, int offset, int count, boolean endStream) {
		// Writes are skipped silently when the stream has no session. openStream must have run
		// first, since currentStream starts as null.
		if (currentStream.getSession() != null) {
			currentStream.writeData(data, offset, count, endStream);
		}
	}

	public void closeStream() {
		if (currentStream.getSession() != null) {
			currentStream.finish();
		}
	}

	public void reset() {
		resetSettings();
	}

	public void flush() {
		transport.flush();
	}

	public void writeStreamData(byte[] data, boolean endStream) {
		if (currentStream.getSession() != null) {
			currentStream.writeBuffer(data, endStream);
		}
	}

	public void writeRaw(byte[] dp) {
		transport.write(dp);
	}

	public void writeFrame(byte[] data, int offset, int count, int streamId2) {
		transport.writeFrame(data, offset, count, streamId2);
	}

	/**
	 * These methods pass straight through to the transport without touching session state.
	 */
	public void setOption(int key, Object value) {
		transport.setOption(key, value);
	}

	public void addHeader(String name, String value) {
		transport.addHeader(name, value);
	}

	public void addTrailer(String name, String value) {
		transport.addTrailer(name, value);
	}

}
