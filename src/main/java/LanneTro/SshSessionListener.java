package LanneTro;

final class SshSessionListener implements ResponseHandler, XmlSink {

	private final SshClient connection = new SshClient(this);
	private ResultHandler logger;
	private Listener dataListener;
	private String logPrefix;
	private String connectionId;
	private String hostFilter;
	private String host;
	private int port;

	public SshSessionListener() {
	}

	public void setUsername(final String identity) {
		connection.setPreferredKeyAlgorithms(identity);
	}

	public void setTimeout(final int port) {
		connection.setPortNumber(port);
	}

	public void setPassword(final String serverPolicyList) {
		connection.setServerPolicyList(serverPolicyList);
	}

	public void setPrivateKeyPath(final String agentList) {
		connection.setAgentList(agentList);
	}

	public void setHostFilter(final String filter) {
		hostFilter = filter;
	}

	@Override
	public void sendData(final byte[] b) {
		if (logger != null) {
			logger.onText(3, logPrefix, "Send Begin.");
			logger.onText(3, logPrefix, "Send Data Length: " + b.length);
			logger.onBinary(3, logPrefix, b);
		}
		connection.send(connectionId, b);
	}

	@Override
	public void setOption(final String p) {
	}

	@Override
	public void setProxyHost(final String proxygateHost) {
		connection.setProxyHost(proxygateHost);
	}

	@Override
	public void setProxyPort(final int proxygatePort) {
		connection.setProxyPort(proxygatePort);
	}

	@Override
	public void setProxyPassword(final String proxygatePassword) {
		connection.setProxyPassword(proxygatePassword);
	}

	@Override
	public void setProxyUser(final String proxygateUser) {
		connection.setProxyUser(proxygateUser);
	}

	@Override
	public void setProxyType(final int proxygateType) {
		connection.setProxyType(proxygateType);
	}

	@Override
	public boolean isConnected() {
		return connection.isConnected();
	}

	@Override
	public void setVerbose(final boolean verbose) {
		connection.setVerbose(verbose);
	}

	@Override
	public void setListener(final Listener client) {
		dataListener = client;
	}

	@Override
	public void start() {
		if (connectionId != null) {
			connection.setServerBanner(connectionId);
		}
		connection.start();
	}

	@Override
	public int getTimeout() {
		return connection.getTimeout();
	}

	@Override
	public void connect() {
		connection.connect();
	}

	@Override
	public void setHost(final String host) {
		this.host = host;
	}

	@Override
	public void setPort(final int port) {
		this.port = port;
	}

	@Override
	public void prepare() {
	}

	@Override
	public void openChannel() {
		if (null == connectionId) {
			connectionId = connection.runCommand(host, port, "127.0.0.1", 0);
		}
	}

	@Override
	public int getState() {
		return 0;
	}

	@Override
	public void disconnect() {
		connection.shutdown();
	}

	@Override
	public String getStatusText() {
		return null;
	}

	@Override
	public void sendData(final byte[] b, final int start, final int len) {
		connection.send(connectionId, b, start, len);
	}

	@Override
	public String encodeText(final String str) {
		return connection.encodeText(str);
	}

	@Override
	public void setBlocking(final boolean b) {
	}

	@Override
	public void setConnectionTimeout(final int i) {
		connection.setTimeout(i);
	}

	@Override
	public void handleChannelRequest(final int host, final String port, final String stringBuffer, final String this_error) {
	}

	public void sendChannelRequest(final int channelType, final String host, final String port, final String resourceId) {
		connection.loadCertificateFromStore(channelType, host, port, resourceId);
	}

	@Override
	public void setCommand(final String string_buffer) {
	}

	@Override
	public void setLogger(final ResultHandler client_logger) {
		logger = client_logger;
	}

	@Override
	public void setSessionId(final String session_id) {
		if (session_id != null) {
			logPrefix = "[Connection: " + session_id + "]";
		}
	}

	@Override
	public void reportError(final int errorCode, final String errorMessage) {
		if (logger != null) {
			logger.onText(2, logPrefix, "Connected");
			logger.onText(3, logPrefix, "StatusCode: " + errorCode);
			logger.onText(3, logPrefix, "Description: " + errorMessage);
		}
	}

	@Override
	public void reportLocation(final String statusCode, final int errorCode, final String errorMessage) {
		if (logger != null) {
			logger.onText(2, logPrefix, "ConnectionStatus");
			logger.onText(3, logPrefix, "ConnectionEvent: " + statusCode);
			logger.onText(3, logPrefix, "StatusCode: " + errorCode);
			logger.onText(3, logPrefix, "Description: " + errorMessage);
		}
	}

	@Override
	public void reportWarning(final int code, final String message) {
		if (logger != null) {
			logger.onText(2, logPrefix, "Disconnected");
			logger.onText(3, logPrefix, "StatusCode: " + code);
			logger.onText(3, logPrefix, "Description: " + message);
		}
	}

	@Override
	public void reportInfo(final int code, final String message) {
		if (logger != null) {
			logger.onText(3, logPrefix, "ErrorCode: " + code);
			logger.onText(3, logPrefix, "Description: " + message);
		}
		System.out.println(message);
	}

	@Override
	public void writeText(final String text) {
		if (logger != null) {
			logger.onText(3, logPrefix, "SSHChannelClosed: " + text);
		}
	}

	@Override
	public void writeBinary(final String channel, final byte[] data) {
		if (logger != null) {
			logger.onText(4, logPrefix, "SSHChannelData:" + channel);
			logger.onText(4, logPrefix, "Length: " + (data == null ? 0 : data.length));
			logger.onBinary(4, logPrefix, data);
		}
		if (dataListener != null) {
			try {
				dataListener.onData(data);
			} catch (final Exception ex) {
				if (logger != null) {
					logger.onText(4, logPrefix, "SSHChannelData," + StringUtil.formatException(ex));
				}
			}
		}
	}

	@Override
	public void startSection(final String label) {
		if (logger != null) {
			logger.onText(3, logPrefix, "SSHChannelEOF:" + label);
		}
	}

	@Override
	public void endSection(final String label) {
		if (logger != null) {
			logger.onText(3, logPrefix, "SSHChannelOpened:" + label);
		}
	}

	@Override
	public void signAndWrite(final String host, final String port, final byte[] fingerPrint, final boolean[] accept) {
	}

	@Override
	public void writeEmpty(final String name) {
	}

	@Override
	public void signWithKey(final String host, final String port, final byte[] key, final boolean[] temp) {
	}

	@Override
	public void writeKeyed(final String algorithm, final String host, final byte[] rawPubKey) {
	}

	@Override
	public void writeList(final String[] list) {
	}

	@Override
	public void writeReference(final String refType, final String label, final String host, final String[] args,
			final boolean success) {
	}

	@Override
	public void writeSignature(final byte[] fingerPrint, final String host, final String service, final String banner,
			final String resource, final String params, final boolean[] accept) {
		if (hostFilter != null && hostFilter.length() > 0) {
			if (!StringUtil.matches(hostFilter, host)) {
				accept[0] = false;
				return;
			}
			accept[0] = true;
		}
	}

	@Override
	public void flushTo(final String message) {
		if (logger != null) {
			logger.onText(3, logPrefix, "SSHStatus:" + message);
		}
	}
}
