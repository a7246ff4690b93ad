/*
 * Wraps an NtpTimeClient behind a simpler API. Each call is forwarded, and any DriverException is
 * rethrown as the unchecked CertRuntimeException. Messages the client reports come back through
 * onMessage and go to an optional FailureListener, which can be replaced at any time. Modes are
 * plain numbers, 0 for TIME and 1 for SNTP, and the name-based accessors convert between the two
 * forms.
 */
package LanneTro;

public class NtpClient
		implements MessageListener
{
	/**
	 * Values accepted by setMode and returned by getMode.
	 */
	public static final int MODE_TIME = 0;
	public static final int MODE_SNTP = 1;
	private NtpTimeClient client = null;
	private FailureListener listener = null;

	public NtpClient()
	{
		this(null);
	}

	public NtpClient(FailureListener listener)
	{
		this.listener = listener;
		try
		{
			this.client = new NtpTimeClient(this, this);

			// The flag is raised only while the defaults below are applied: disabled, TIME mode, a
			// poll interval of 60 and a default public host.
			this.client.initializing = true;
			this.client.setEnabled(false);
			this.client.setProtocol(0);
			this.client.setPollInterval(60);
			this.client.setHost("time.nist.gov");
		}
		catch (DriverException e)
		{
		}
		this.client.initializing = false;
	}

	public void setListener(FailureListener listener)
	{
		this.listener = listener;
	}

	public boolean isActive()
	{
		return !this.client.close();
	}

	public String getServerName()
	{
		return this.client.getServerName();
	}

	public void setServerName(String serverName)
	{
		try
		{
			this.client.setServerName(serverName);
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public String getServerAddress()
	{
		return this.client.getRawDate();
	}

	public int getMode()
	{
		return this.client.getProtocol();
	}

	/**
	 * Any mode other than 0 or 1 produces a DriverException, which the catch converts like every
	 * other failure in this class.
	 */
	public String getModeName()
	{
		try
		{
			int i = getMode();
			switch (i)
			{
				case 0:
					return "TIME";

				case 1:
					return "SNTP";
			}
			throw new DriverException("The Enum value '" + i + "' is invalid.");
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public void setMode(int mode)
	{
		try
		{
			this.client.setProtocol(mode);
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public void setModeByName(String modeName)
	{
		try
		{
			// Names match case-insensitively, so "sntp" selects mode 1; a null or unknown name
			// surfaces as CertRuntimeException.
			if (modeName == null)
			{
				throw new DriverException("The Enum string value can't be null.");
			}
			if (modeName.equalsIgnoreCase("TIME"))
			{
				setMode(0);
			}
			else if (modeName.equalsIgnoreCase("SNTP"))
			{
				setMode(1);
			}
			else
			{
				throw new DriverException("The Enum string value '" + modeName + "' is invalid.");
			}
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public String getVersion()
	{
		return this.client.getTimeText();
	}

	public int getPollInterval()
	{
		return this.client.getPollInterval();
	}

	public void setPollInterval(int interval)
	{
		try
		{
			this.client.setPollInterval(interval);
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public int getPort()
	{
		return this.client.getPort();
	}

	public void setPort(int port)
	{
		try
		{
			this.client.setPort(port);
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public String getHost()
	{
		return this.client.getHost();
	}

	public void setHost(String host)
	{
		try
		{
			this.client.setHost(host);
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public String getParameter(String name)
	{
		try
		{
			return this.client.getParameter(name);
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public void connect()
	{
		try
		{
			this.client.connect();
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public void disconnect()
	{
		try
		{
			this.client.open();
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public void start()
	{
		try
		{
			this.client.openSocket();
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public void stop()
	{
		try
		{
			this.client.stop();
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public void sync()
	{
		try
		{
			this.client.sync();
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	public void close()
	{
		try
		{
			// close does nothing when no client exists.
			if (this.client != null)
			{
				this.client.shutdown();
			}
		}
		catch (DriverException e)
		{
			throw new CertRuntimeException(e);
		}
	}

	/**
	 * Reports are dropped when no listener is set; otherwise the code and text pass through
	 * unchanged.
	 */
	public void onMessage(int code, String message)
	{
		if (this.listener != null)
		{
			this.listener.notifyFailure(code, message);
		}
	}
}
