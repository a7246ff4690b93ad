/*
 * Keeps client-side HTTP/2 connection state over an HttpClient3: local settings, flow-control
 * windows and the next stream id, while raw writes, flushes, events and logging are forwarded to
 * the client. resetSettings restores the defaults and empties both queues; the constructor and
 * reset both call it. sendPreface then writes the connection preface, a settings record and a
 * window update. openStream creates the CryptoContext through which sendData, sendPayload and
 * closeStream act, so those calls need openStream to have run since the last reset.
 */
package LanneTro;

import java.util.Vector;

class Http2Session2
{
	private HttpClient3 client = null;
	private ByteQueue sendQueue = new ByteQueue();
	private ByteQueue receiveQueue = new ByteQueue();
	private CryptoContext context = null;
	private boolean prefaceSent = false;
	private int nextStreamId = 1;

	/**
	 * -1 marks a value as unset; the constructor's resetSettings call gives each one a default at
	 * once.
	 */
	private int headerTableSize = -1;
	private int enablePush = -1;
	private int maxConcurrentStreams = -1;
	private int initialWindowSize = -1;
	private int connectionWindow = -1;
	private int maxFrameSize = -1;
	private int maxHeaderListSize = -1;
	/**
	 * Connection flow-control windows; both start at 65535, the HTTP/2 initial window size, and
	 * sendPreface widens receiveWindow.
	 */
	public int sendWindow = 65535;
	public int receiveWindow = 65535;
	private String statusText = "";

	public ByteQueue getSendQueue()
	{
		return sendQueue;
	}

	public ByteQueue getReceiveQueue()
	{
		return receiveQueue;
	}

	public int getLogLevel()
	{
		return client.getLogLevel();
	}

	public int getEnablePush()
	{
		return enablePush;
	}

	public int getInitialWindowSize()
	{
		return initialWindowSize;
	}

	public int getConnectionWindow()
	{
		return connectionWindow;
	}

	public int getMaxFrameSize()
	{
		return maxFrameSize;
	}

	public String getStatusText()
	{
		return statusText;
	}

	public void setHeaderTableSize(int headerTableSize)
	{
		this.headerTableSize = headerTableSize;
	}

	public void setEnablePush(int enablePush)
	{
		this.enablePush = enablePush;
	}

	public void setMaxConcurrentStreams(int maxConcurrentStreams)
	{
		this.maxConcurrentStreams = maxConcurrentStreams;
	}

	public void setConnectionWindow(int connectionWindow)
	{
		this.connectionWindow = connectionWindow;
	}

	public void setMaxFrameSize(int maxFrameSize)
	{
		this.maxFrameSize = maxFrameSize;
	}

	public void setMaxHeaderListSize(int maxHeaderListSize)
	{
		this.maxHeaderListSize = maxHeaderListSize;
	}

	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public boolean isPrefaceSent()
	{
		return prefaceSent;
	}

	Http2Session2(HttpClient3 client)
	{
		this.client = client;
		resetSettings();
	}

	public void resetSettings()
	{
		context = null;
		sendQueue.clear();
		receiveQueue.clear();

		headerTableSize = 4096;
		enablePush = 0;
		maxConcurrentStreams = 100;
		initialWindowSize = 65535;
		connectionWindow = 65535;
		maxFrameSize = 16384;
		maxHeaderListSize = 32768;
		prefaceSent = false;

		nextStreamId = 1;
		sendWindow = 65535;
		receiveWindow = 65535;
	}

	public void sendPreface()
	{
		// The fixed HTTP/2 client connection preface, which has to come before any frame.
		String constHeader = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n";
		client.writeString(constHeader);

		// The record carries only max concurrent streams and initial window size; the other
		// settings stay local.
		TaggedIntRecord set = new TaggedIntRecord();
		set.setTertiaryValue(maxConcurrentStreams);
		set.setQuaternaryValue(initialWindowSize);
		sendRaw(set.encode());

		WindowFrame windowFrame = new WindowFrame();
		windowFrame.setIncrement(initialWindowSize);
		sendRaw(windowFrame.encode());

		// The window update just sent raises the receive window, so after a reset it goes from 65535
		// to 131070.
		receiveWindow = receiveWindow + initialWindowSize;

		prefaceSent = true;
	}

	/**
	 * Each call replaces the context, so later sends and closeStream act only on the most recent
	 * stream.
	 */
	public void openStream(Vector vector, boolean endOfStream)
	{
		context = new CryptoContext(this);
		context.setStreamId(nextStreamId);
		context.sendHeaders(vector, endOfStream);

		// Client-initiated streams use odd ids.
		nextStreamId += 2;
	}

	public void sendData(byte[] data, int offset, int length, boolean endOfStream)
	{
		// The context is null after a reset until openStream runs, so a stream must have been
		// opened first.
		if (context.getStream() != null)
		{
			context.sendData(data, offset, length, endOfStream);
		}
	}

	public void closeStream()
	{
		if (context.getStream() != null)
		{
			context.close();
		}
	}

	public void reset()
	{
		resetSettings();
	}

	public void flush()
	{
		client.flush();
	}

	public void sendPayload(byte[] data, boolean endOfStream)
	{
		if (context.getStream() != null)
		{
			context.sendData(data, endOfStream);
		}
	}

	public void sendRaw(byte[] data)
	{
		client.write(data);
	}

	public void sendRawRange(byte[] data, int offset, int length, int streamId)
	{
		client.write(data, offset, length, streamId);
	}

	public void sendEvent(int code, Object data)
	{
		client.onEvent(code, data);
	}

	public void log(String key, String value)
	{
		client.log(key, value);
	}

	public void logDetail(String key, String value)
	{
		client.logDetail(key, value);
	}
}
