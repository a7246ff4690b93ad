package LanneTro;

/**
 * Connection abstraction for sending and receiving framed messages and for running queries.
 */
public interface TransportHandler
{
	public long currentTime();
	public Collation getHeader();
	public void send( short method, byte[] data, int messageflags );
	public StorageDriver getDriver( String host_name ) throws Exception;
	public String process( SqlStatement message, boolean keepAlive )
		throws ProtocolException;
	public boolean receive( short method, byte[] data, int messageflags );
	public void setWriter( CompactWriter w );
	public CompactWriter getWriter();
	public boolean isConnected();


}
