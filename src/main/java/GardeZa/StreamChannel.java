package GardeZa;

/**
 * A secured channel over a transport: its settings, the start of the handshake, and reading
 * and writing of the application data.
 */
interface StreamChannel
{
	public void setCertificate(KeyContainer cert);

	public void setAuthenticateClients(boolean value);

	public Object getSessionCache();

	public void setSessionCache(Object store);

	public void setResponseCache(ResponseCache cache);

	public void setProtocols(int protocolOptions);

	public void setPeerHost(String serverHost);

	public void setCipherFilter(String value);

	public void setSessionReuse(boolean value);

	public void setReadFullChain(boolean value);

	public void setAllowRenegotiation(boolean value);

	public Object getNativeStream();

	public void start(ChunkSink2 sink) throws ErrorUtil;

	public void close();

	public boolean hasPendingData();

	public int read(byte[] buffer, int offset, int length);

	public void write(byte[] data, int offset, int length) throws ErrorUtil;

	public void writeWithFlags(byte[] data, int offset, int length, int flags);

	public void setHandler(BlobHandler handler);
}
