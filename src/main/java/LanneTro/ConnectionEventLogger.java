package LanneTro;

class ConnectionEventLogger implements LogListener2
{
	private AbstractProtocolSession logger;
	
	public ConnectionEventLogger(AbstractProtocolSession lg)
	{
		this.logger = lg;
	}

	@Override
	public void logEvent(String address, int port, String reason)
	{
		logger.touchEntry(address,false);
		logger.logInfo(address,port,"[{0}] Connected ({1})",new String[] {address,reason});
	}

	@Override
	public void logWarning(String hostname, int port, String reason)
	{
		logger.touchEntry(hostname, true);
		logger.logInfo(hostname, port,"[{0}] Disconnected ({1})",new String[] {hostname,reason});
	}

	@Override
	public void logFailure(String address, int port, String error)
	{
		logger.logWarning(address, port, "[{0}] Error ({1})",new String[] {address,error});
	}

	@Override
	public void onNotify(String peerAddress, byte[] buffer, String storeName, String storeType, String storePassword, boolean[] proceed)
	{
		// proceed stays as the daemon set it
	}

	@Override
	public void setFlags(String peerName, int peerPort, boolean[] allow)
	{
		logger.logInfo(RemotingMessages.format("Incoming connection request from {0}:{1}.", new Object[] { peerName, peerPort + "" }));
	}

	@Override
	public void writeData(String ip, byte[] data)
	{
		logger.touchEntry(ip, false);
	}

	@Override
	public void readData(String address, byte[] buffer)
	{
		logger.touchEntry(address, false);
	}
}
