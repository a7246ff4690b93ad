/*
 * Extends an SSH client session with one compression-algorithm config key and forwards connection
 * events to a listener. The constructor keeps the listener only when it implements
 * SshClientListener; otherwise each fire method does nothing. Several public methods pass values
 * straight through to inherited password, username, auth-method and logging members. handleConfig
 * handles its one key and defers every other key to the parent.
 */
package LanneTro;

/**
 * SSH client session that exposes the compression algorithm setting.
 */
public class SshCompressionClient extends SshClientSession
{
	/**
	 * Null unless the listener passed in implements SshClientListener.
	 */
	private SshClientListener listener = null;

	public SshCompressionClient(Object config, Object listener) {
		super(config, listener);

		if (listener instanceof SshClientListener) {
			this.listener = (SshClientListener)listener;
		}
	}
   
	public void validateSignatureAlgorithms(String sshCompressionAlgorithms) {
		this.setPassword(sshCompressionAlgorithms);
	}
    
    public String loadProxyFromEnvironment() {
     return this.getPassword();
    }
    
    public void validateTls13Signatures(String value) {
     this.logDebug(value);
    }
    
    public String buildUserAgentHeader() {
     return this.getUsername();
    }
    
    public void startSslNegotiation(int value) {
     this.setAuthMethod(value);
    }
    
    public int sendConnectRequest() {
     return this.getAuthMethod();
    }
    
	/**
	 * Connects to the inherited remote host and port and disconnects straight away; it returns
	 * nothing.
	 */
	public void getAuthScheme() {
		this.connect(getRemoteHost(), getRemotePort());
		this.disconnect();
	}
    
    @Override
    public void interrupt() throws ConfigException {
		super.interrupt();
    }
    
    /**
     * Resets the session parameters to their defaults.
     */
    @Override
    public void reset() {
    	resetDefaults();
    }

	/**
     * Returns or sets the specified SSH property. 
     */
	@Override
	protected String handleConfig(ConfigOption prop) throws ConfigException 
	{
		// A key-only query returns the result of sendSocks4aRequest as text. A key with a value
		// sets the algorithms and returns an empty string. Other keys go to the parent.
		if (prop.matchesKey("SSHCompressionAlgorithms")) {
			// Returns the selected compression algorithm
			if (prop.isKeyOnly())
				return ""  + sendSocks4aRequest(); 
			// Sets the client's compression algorithms
			setCompressionAlgorithms(prop.getRawValue());
		} 
		else
			return super.handleConfig(prop);
		
		return "";
	}

	// Fires events
	
	@Override
	public void fireConnected(int severity, String message) {
		if (listener != null) listener.onStatus(severity, message);
	}
	
	@Override
	public void fireConnectionStatus(String errorName, int errorCode, String category, String details) {
		// The details argument is not passed on to the listener.
		if (listener != null) listener.onMessage(errorName, errorCode, category);
	}
	
	@Override
	public void fireDisconnected(int errorCode, String reason) {
		if (listener != null) listener.onClosed(errorCode, reason);
	}
}
