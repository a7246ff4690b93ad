package LanneTro;

/*
* Contains firewall settings.
* 
*/
public class FirewallSettings3 extends CertificateBase
{
	private boolean connected = false;
	private String authorization = "";
	private String host = "";
	private String password = "";
	private int port = 0;
	private int type = 0;
	private String user = "";
	private boolean autoDetect = false;
	private String proxyName = "";
	private String proxyLabel = "";
	private boolean enabled = true;

	/*
	* Firewall authorization header value.
	*/
	public String getAuthorization()
	{
		return authorization;
	}

	/*
	* Firewall host name or IP address.
	*/
	public String getHost()
	{
		return host;
	}

	/*
	* Firewall password.
	*/
	public String getPassword()
	{
		return password;
	}

	/*
	* Firewall port number.
	*/
	public int getPort()
	{
		return port;
	}

	/*
	* Firewall type.
	*/
	public int getType()
	{
		return type;
	}

	/*
	* Firewall user.
	*/
	public String getUser()
	{
		return user;
	}

	/*
	* Firewall autodetect flag.
	*/
	public boolean isAutoDetect()
	{
		return autoDetect;
	}

	/*
	* Proxy name.
	*/
	public String getProxyName()
	{
		return proxyName;
	}

	/*
	* Proxy label.
	*/
	public String getProxyLabel()
	{
		return proxyLabel;
	}

	/*
	* Firewall authorization header value.
	*/
	public void setAuthorization(String value) throws SshException
	{
		if (connected)
			throw new SshException(211, "Cannot change Firewall Authorization while connected.");

		authorization = value != null ? value : "";
	}

	/*
	* Firewall host name or IP address.
	*/
	public void setHost(String value)
	{
		if (connected)
			throw new SshException(211, "Cannot change Firewall Host while connected.");

		host = value != null ? value : "";
	}

	/*
	* Firewall password.
	*/
	public void setPassword(String value)
	{
		if (connected)
			throw new SshException(211, "Cannot change Firewall Password while connected.");

		password = value != null ? value : "";
		buildAuthorization();
	}

	/*
	* Firewall port number.
	*/
	public void setPort(int value)
	{
		if (connected)
			throw new SshException(211, "Cannot change Firewall Port while connected.");

		port = value;
	}

	/*
	* Firewall type.
	*/
	public void setType(int value)
	{
		if (connected)
			throw new SshException(211, "Cannot change Firewall Type while connected.");

		type = value;
		if (port == 0 && type != 0)
			port = (type == 1 ? 80 : 1080);
	}

	/*
	* Firewall user.
	*/
	public void setUser(String value)
	{
		if (connected)
			throw new SshException(211, "Cannot change Firewall User while connected.");

		user = value != null ? value : "";
		buildAuthorization();
	}

	/*
	* Firewall autodetect flag.
	*/
	public void setAutoDetect(boolean value)
	{
		if (value && !ByteUtil.isEmpty(JdkAwareOptions.androidRelease))
			throw new SshException(702, "Automatic firewall detection functionality is not available in android.");

		if (connected)
			throw new SshException(211, "Cannot change Firewall AutoDetect while connected.");

		autoDetect = value;
	}

	private void buildAuthorization()
	{
		if (user.length() == 0 && password.length() == 0)
			authorization = "";
		else
		{
			HmacEngine enc = new HmacEngine(null, new Object());
			enc.setFormat(1);
			enc.setMaxLength(65535);

			enc.setInput(ByteUtil.toBytes(user + ":" + password));

			try
			{
				enc.execute(2);
			}
			catch (SshException ex)
			{
			}
			authorization = ByteUtil.toText(enc.getOutput());
		}
	}

	/*
	* Firewall enabled flag.
	*/
	public boolean isEnabled()
	{
		return enabled;
	}

	/*
	* Firewall enabled flag.
	*/
	public void setEnabled(boolean b)
	{
		enabled = b;
	}

	/*
	* Marks the settings as connected so changes to them are disabled.
	*/
	public void setConnected(boolean b)
	{
		connected = b;
	}
}
