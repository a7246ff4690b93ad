package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

public class CloudStorageConnection
{
	private SecureTransferClient2 connection = null;
	private EventForwarder forwarder = null;
	private TransferListener listener = null;
	
	private byte[] data = null;
	private String remoteDir = "";
	private String remoteName = "";
	private String sslCert = null;
	private String logFile = null;
	public boolean connected = false;
	public Hashtable<String, String> properties = null;
	
	public CloudStorageConnection(String connectionString, ConnectionSettings4 settings) throws ApiException2
	{
		forwarder = new EventForwarder(this);

		connection = CloudStorageConnection.buildConfig(connectionString, settings);
		sslCert = settings.get("sslcert");
		logFile = settings.get("logfile");
		connected = connection != null;
		if (connected)
			connection.setListener(forwarder);
		properties = parseConnectionString(connectionString);
	}
		
	public static Hashtable<String, String> parseConnectionString(String connectionString) throws ApiException2
	{
		Hashtable<String, String> params = new Hashtable<String, String>();

		try
		{
			String cs = connectionString.toLowerCase();
			String serviceprovider = "";
			
			if (cs.startsWith("s3://"))
			{
				serviceprovider = "AMAZON_S3";
			}
			else if (cs.startsWith("box://"))
			{
				serviceprovider = "BOX";
			}
			else if (cs.startsWith("gdrive://"))
			{
				serviceprovider = "GOOGLE_DRIVE";
			}
			else if (cs.startsWith("sp://"))
			{
				serviceprovider = "SHARE_POINT";
			}

			params.put("serviceprovider", serviceprovider);

			cs = connectionString.substring(connectionString.indexOf("://") + 3);
	
			String [] parts = StringUtil.split(cs, true,  "?");
			if (parts.length > 0)
				CloudStorageConnection.parseLocation(parts[0], params);
			else if (serviceprovider.equals("SHARE_POINT"))
				params.put("remotepath", "Documents");
			if (parts.length > 1)
			{
				String [] options = StringUtil.split(parts[1], true,  "&");

				for (int i = 0; i < options.length; i++)
				{
					String [] pair = StringUtil.splitFirst(options[i], "=");
					params.put(pair[0].toLowerCase(), pair[1]);
				}
				
			}
			return params;
		}
		catch (Exception e)
		{
			// invalid connection string
			throw new ApiException2("",
					"Invalid CloudStorage connection string. Possible formats are: gdrive://path or box://path or s3://path or sp://path");
		}
	}

	public static void parseLocation(String s, Hashtable<String, String> params)
	{
		s = s.replace("\\", "/");
		String url = null;
		if (s.toLowerCase().startsWith("http://"))
		{
			url = "http://" + StringUtil.extractHost(s);
		}
		else if (s.toLowerCase().startsWith("https://"))
		{
			url = "https://" + StringUtil.extractHost(s);
		}

		if (url != null)
		{
			params.put("url", url);
			s = s.substring(url.length() + 1);
		}

		int pos1 = s.lastIndexOf("/"), pos2 = s.lastIndexOf(".");
		if (pos1 == -1)
		{
			if (pos2 == -1)
			{
				// remote path
				params.put("remotepath", s + "/");
			}
			else
			{
				params.put("remotefile", s);
			}
		}
		else
		{
			if (pos2 < pos1)
			{
				// remote path
				params.put("remotepath", s.endsWith("/") ? s : s + "/");
			}
			else
			{
				params.put("remotepath", s.substring(0, pos1 + 1));
				params.put("remotefile", s.substring(pos1 + 1));
			}
		}
	}

	public static SecureTransferClient2 buildConfig(String connectionString, ConnectionSettings4 s) throws ApiException2
	{
		SecureTransferClient2 config = new SecureTransferClient2();

		String accesstoken = s.get("oauthaccesstoken");
		if (accesstoken == null)
			accesstoken = s.get("token");

		String accesstokensecret = s.get("oauthaccesstokensecret");
		if (accesstokensecret == null)
			accesstokensecret = s.get("token_secret");
		
		if (accesstoken == null)
			accesstoken = s.get("client_id");
		if (accesstokensecret == null)
			s.get("client_secret");

		String user = s.get("user");
		String password = s.get("password");
		String url = s.get("sharepointurl");
		String proxyServer;
		int proxyPort;
		String proxyUser;
		String proxyPassword;

		String authMethod = "";

		String isWebProxy = "false";

		String AuthorizationToken;
		String tunnel = "auto";

		String region = s.get("region");

		String accesskey = s.get("accesskey");
		String secretkey = s.get("secretkey");
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params = CloudStorageConnection.parseConnectionString(connectionString);
		config.setProviderName(params.get("serviceprovider"));

		if (config.getProvider() == 0)
		{
			config.setHost(accesskey);
			config.setUsername(secretkey);

			if (!StringUtil.isEmpty(region))
				config.resolveRemotePath("Region=" + region);
		}
		else if (config.getProvider() == 5)
		{
			if (StringUtil.isEmpty(url))
				url = params.get("url");

			if (StringUtil.isEmpty(url) || StringUtil.isEmpty(user) || StringUtil.isEmpty(password))
				throw new ApiException2("", "URL, User and Password are required to connect to Sharepoint");

			config.setPublicKeyFile(user);
			config.setPassphrase(password);
			config.setCertificateFile(url);
		}
		else if (config.getProvider() == 3 || config.getProvider() == 1)
		{
			if (StringUtil.isEmpty(accesstoken))
				return null;

			config.setLabel("Bearer " + accesstoken);
		}

		config.setHomeDirectory(params.get("remotepath"));

		if (params.containsKey("remotefile"))
			config.setWorkingDirectory(params.get("remotefile"));


		Enumeration keys = params.keys();

		while (keys.hasMoreElements())
		{
			String key = keys.nextElement() + "";
			if (key.equals("serviceprovider") || key.equals("accesskey") || key.equals("secretkey")
					|| key.equals("remotepath") || key.equals("user") || key.equals("password") || key.equals("url") || key.equals("remotefile"))
			{
				continue;
			}
			config.resolveRemotePath(key + "=" + params.get(key));
		}

		config.setConnectionTimeout(StringUtil.toInt(s.get("timeout"), 60));

		// =========================================
		// Setting up firewall

		String server = s.get("firewall_server");
		if (!StringUtil.isEmpty(server))
		{
			int port = StringUtil.toInt(s.get("firewall_port"), 0);
			String username = s.get("firewall_user");
			String password1 = s.get("firewall_password");
			String firewall = StringUtil.defaultIfNull(s.get("firewall_type"), "");

			config.resetAuthenticationSettings();

			config.setProxyHost(server);
			config.setProxyPort(port);

			if (!StringUtil.isEmpty(username))
			{
				config.setProxyPassword(username);
				config.setProxyUsername(password1);
			}

			if (firewall.equalsIgnoreCase("none"))
				config.setProxyType(0);
			else if (firewall.equalsIgnoreCase("tunnel"))
				config.setProxyType(1);
			else if (firewall.equalsIgnoreCase("socks4"))
				config.setProxyType(2);
			else if (firewall.equalsIgnoreCase("socks5"))
				config.setProxyType(3);
		}
		// =========================================
		// Setting up certificates
		String s1 = s.get("SSLClientCert");

		if (StringUtil.isEmpty(s1))
			s1 = s.get("SSLCert");

		if (!StringUtil.isEmpty(s1))
		{
			if (s1.equals("*"))
			{
				config.resolveRemotePath("AcceptAnyServerCert=true");
			}
			else if (StringUtil.isCertificateText(s1))
			{
				config.setPrivateKeyText(s1);
			}
			else
			{
				config.setPrivateKeyBytes(StringUtil.decodeBytes(s1));
			}
		}

		if (!StringUtil.isEmpty(s.get("SSLClientCert")))
		{
			int ct = StringUtil.parseCertType(s.get("SSLClientCertType"));
			String cert = s.get("SSLClientCert");
			String password2 = StringUtil.isEmpty(s.get("SSLClientCertPassword")) ? "" : s.get("SSLClientCertPassword");
			String subject = StringUtil.isEmpty(s.get("SSLClientCertSubject")) ? "*" : s.get("SSLClientCertSubject");

			if (ct == -1)
				throw new ApiException2("", "The OAuthJWTCertType value '" + s.get("SSLClientCertType") + "' is invalid.");
			config.setPublicKeyFields(ct, cert, password2, subject);
		}

		// Setting up proxy
		String auth = null;
		isWebProxy = "false";
		proxyPort = -1;
		proxyUser = null;
		proxyPassword = null;
		authMethod = null;
		AuthorizationToken = null;
		tunnel = "auto";

		proxyServer = s.get("proxy_server");
		isWebProxy = s.get("proxy_auto");
		if (StringUtil.isEmpty(isWebProxy))
			isWebProxy = "false";
		else
			isWebProxy = isWebProxy.toLowerCase();

		if (!StringUtil.isEmpty(proxyServer) && !isWebProxy.equals("true"))
		{
			proxyPort = StringUtil.toInt(s.get("proxy_port"), 0);
			proxyUser = s.get("proxy_user");
			proxyPassword = s.get("proxy_password");
			AuthorizationToken = s.get("proxy_authtoken");
			authMethod = s.get("proxy_authscheme");
			s1 = s.get("proxy_ssltype");
			if (s1 != null)
				tunnel = s1;
		}

		if (!StringUtil.isEmpty(proxyServer) && !isWebProxy.equals("true"))
		{
			config.setProxy(proxyServer, proxyPort);
			if (!StringUtil.isEmpty(authMethod))
			{
				if (authMethod.equalsIgnoreCase("basic"))
				{
					config.setAuthMethod(0);
				}
				else if (authMethod.equalsIgnoreCase("digest"))
				{
					config.setAuthMethod(1);
				}
				else if (authMethod.equalsIgnoreCase("proprietary"))
				{
					config.setAuthMethod(2);
				}
				else if (authMethod.equalsIgnoreCase("none"))
				{
					config.setAuthMethod(3);
				}
				else if (authMethod.equalsIgnoreCase("ntlm"))
				{
					config.setAuthMethod(4);
				}
				else if (authMethod.equalsIgnoreCase("negotiate"))
				{
					config.setAuthMethod(5);
				}
			}

			if (!StringUtil.isEmpty(proxyUser))
				config.setAuthUser(proxyUser);

			if (!StringUtil.isEmpty(proxyPassword))
				config.setAuthPassword(proxyPassword);

			if (!StringUtil.isEmpty(AuthorizationToken))
				config.resolveRemotePath("ProxyAuthorization=" + AuthorizationToken);

			if (tunnel.equalsIgnoreCase("auto"))
				config.setTunnelMode(0);
			else if (tunnel.equalsIgnoreCase("always"))
				config.setTunnelMode(1);
			else if (tunnel.equalsIgnoreCase("never"))
				config.setTunnelMode(2);
			else if (tunnel.equalsIgnoreCase("tunnel"))
				config.setTunnelMode(3);

		}

		return config;
	}

	/**
	 * Forwards transfer events to the registered listener and validates
	 * server certificates on auth prompts.
	 */
	class EventForwarder implements TransferListener
	{
		private CloudStorageConnection owner;

		public EventForwarder(CloudStorageConnection owner)
		{
			this.owner = owner;
		}

		@Override
		public void notifyLog(String logLine, boolean incoming, long level, String detailData)
		{
			if (owner.listener != null)
				owner.listener.notifyLog(logLine, incoming, level, detailData);
		}

		@Override
		public void notifyStatus(int progress)
		{
			if (owner.listener != null)
				owner.listener.notifyStatus(progress);
		}

		@Override
		public void notifyError(int resultCode, String errorMessage)
		{
			if (owner.listener != null)
				owner.listener.notifyError(resultCode, errorMessage);
		}

		@Override
		public void notifyAuthPrompt(byte[] remoteIdentifier, String remoteName, String remotePath, String message,
				boolean[] continue1)
		{
			try
			{
				continue1[0] = SslCertValidator.validateCertificate(owner.sslCert, owner.logFile, remoteIdentifier,
						continue1[0]);
			}
			catch (Throwable e)
			{
				continue1[0] = false;
			}
			if (owner.listener != null)
				owner.listener.notifyAuthPrompt(remoteIdentifier, remoteName, remotePath, message, continue1);
			owner.data = remoteIdentifier;
			owner.remoteDir = remotePath;
			owner.remoteName = remoteName;
		}

		@Override
		public void notifyDebug(String message)
		{
			if (owner.listener != null)
				owner.listener.notifyDebug(message);
		}

		@Override
		public void notifyResult(int resultCode)
		{
			if (owner.listener != null)
				owner.listener.notifyResult(resultCode);
		}

		@Override
		public void notifyData(int id, long count, int length, byte[] records)
		{
			if (owner.listener != null)
				owner.listener.notifyData(id, count, length, records);
		}
	}

	public void connect()
	{
		connection.release();
	}

	public void setRemotePath(String currentDirectory)
	{
		connection.setHomeDirectory(currentDirectory);
	}

	public void disconnect()
	{
		connection.disconnect();
	}

	public long getBytesTransferred()
	{
		return connection.getEntryCount();
	}

	public boolean isSet(int index)
	{
		return connection.isEntryDirectory(index);
	}

	public String getString(int index)
	{
		return connection.getEntryName(index);
	}

	public void setTimeout(int timeout)
	{
		connection.setConnectionTimeout(timeout);
	}

	public void setRemoteFile(String currentFile)
	{
		connection.setWorkingDirectory(currentFile);
	}

	public void abort()
	{
		connection.cancel();
	}

	public void setListener(TransferListener e)
	{
		listener = e;
	}

	public void addOption(String option)
	{
		connection.resolveRemotePath(option);
	}

	public String getLastResponse()
	{
		return connection.getHomeDirectory();
	}

	public void download()
	{
		connection.connect();
	}
	
}
