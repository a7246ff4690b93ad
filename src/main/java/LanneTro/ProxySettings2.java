/*
 * Holds a proxy's host, port, credentials, protocol, authentication scheme and bypass list, and
 * keeps a ready-made authorization header in step with them. Setting the username or password
 * rebuilds the header, but only scheme 0 produces one: "Basic " plus the encoded "user:password".
 * Changing the scheme clears the header, and scheme 3 also clears the credentials. The static
 * helpers read the Windows Internet Settings values ProxyEnable, ProxyServer and ProxyOverride
 * through LocalizedText. matchesBypass tests a host, port or protocol against a bypass list.
 */
package LanneTro;

public class ProxySettings2 extends PathNodeBase
{
	public String authHeader = "";
	private String password = "";
	private int port = 80;
	private String host = "";
	private int protocol = 0;
	private String username = "";
	private int authScheme = 0;
	private String proxyBypass = "";
	private boolean autoDetect = false;
	private boolean enabled = true;

	public ProxySettings2()
	{
	}

	public ProxySettings2(String host, int port)
	{
		this(host, port, "", "", 0, false);
	}

	public ProxySettings2(String host, int port, String username, String password)
	{
		this(host, port, username, password, 0, false);
	}

	public ProxySettings2(String host, int port, String username, String password, int proxyProtocol, boolean autoDetect)
	{
		// The password is set before the username, so setUsername builds the header once both are
		// known. The scheme is still 0 here, so non-empty credentials give a Basic header.
		// setAutoDetect can throw DriverException 702.
		this.setHost(host);
		this.setPassword(password);
		this.setPort(port);
		this.setProtocol(proxyProtocol);
		this.setUsername(username);
		this.setAutoDetect(autoDetect);
	}

	public String getSchemeName()
	{
		return ProxySettings2.schemeName(this.authScheme);
	}

	public int getAuthScheme()
	{
		return this.authScheme;
	}

	public String getAuthHeader()
	{
		return this.authHeader;
	}

	public String getPassword()
	{
		return this.password;
	}

	public int getPort()
	{
		return this.port;
	}

	public String getHost()
	{
		return this.host;
	}

	public int getProtocol()
	{
		return this.protocol;
	}

	public String getUsername()
	{
		return this.username;
	}

	public int getProtocolOrDefault(boolean useDefault)
	{
		// Protocol 0 becomes 3 only when the caller asks for the default.
		if (this.protocol == 0 && useDefault) return 3;
		return this.protocol;
	}

	public String getProxyBypass()
	{
		return this.proxyBypass;
	}

	public boolean isAutoDetect()
	{
		return this.autoDetect;
	}

	public void setAuthScheme(int scheme)
	{
		// Only a real change clears the header. Switching back to 0 leaves the header empty until
		// the username or password is set again.
		if (this.authScheme != scheme)
		{
			this.authHeader = "";
			if (scheme == 3)
			{
				this.password = "";
				this.username = "";
			}
		}
		this.authScheme = scheme;
	}

	public void setAuthHeader(String literal)
	{
		this.authHeader = (literal == null) ? "" : literal;
		// The scheme field is set directly, not through setAuthScheme, so the credentials stay. A
		// later credential change keeps this literal header unless the username or password is
		// then empty, which clears it.
		authScheme = 2;
	}

	public void setPassword(String password)
	{
		this.password = StringUtil5.emptyIfNull(password);
		this.refreshAuthHeader();
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setHost(String host)
	{
		this.host = (host != null) ? host : "";
	}

	public void setProtocol(int proto)
	{
		this.protocol = proto;
	}

	public void setUsername(String username)
	{
		this.username = StringUtil5.emptyIfNull(username);
		refreshAuthHeader();
	}

	public void setEnabled(boolean bl)
	{
		this.enabled = bl;
	}

	public void setProxyBypass(String proxyBypass)
	{
		this.proxyBypass = proxyBypass;
	}

	public void setAutoDetect(boolean autoDetect)
	{
		// This throws when auto detection is asked for and MimeBase.androidRelease is non-empty.
		if (autoDetect && !StringUtil5.isEmpty(MimeBase.androidRelease))
		{
			throw new DriverException(702, "Automatic proxy detection functionality is not available in android.");
		}
		this.autoDetect = autoDetect;
	}

	public static String schemeName(int scheme)
	{
		switch (scheme)
		{
			case 3:
				return "None";
			case 2:
				return "Proprietary";
			case 6:
				return "Automatic";
			case 5:
				return "Negotiate";
			case 0:
				return "Basic";
			case 4:
				return "NTLM";
			case 1:
				return "Digest";
			default:
				return "";
		}
	}

	public static boolean readWindowsProxyEnabled(boolean throwOnError) throws DriverException
	{
		if (!MimeBase.isPlatform("windows")) return false;
		try
		{
			String value = LocalizedText.getLocalizedText("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable");
			// Only the exact text "1" counts as enabled. On other platforms, and on any error when
			// throwOnError is false, the result is false.
			return value.equals("1");
		}
		catch (Exception exp)
		{
			// The error is rethrown as DriverException code 0 carrying the original message.
			if (throwOnError) throw new DriverException(0, DriverException.messageOf(exp));
		}
		return false;
	}

	public static String readWindowsProxyServer(boolean throwOnError) throws DriverException
	{
		if (!MimeBase.isPlatform("windows")) return "";
		try
		{
			String value = LocalizedText.getLocalizedText("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");
			return value;
		}
		catch (Exception exp)
		{
			if (throwOnError) throw new DriverException(0, DriverException.messageOf(exp));
		}
		return "";
	}

	public static boolean isBypassedWindows(String host, int port, String protocol)
	{
		if (!MimeBase.isPlatform("windows")) return false;
		try
		{
			String value = LocalizedText.getLocalizedText("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyOverride");
			// Any error while reading or matching is ignored and treated as not bypassed.
			return matchesBypass(value, host, port, protocol);
		}
		catch (Exception exp)
		{
		}
		return false;
	}

	// Checks a semicolon-separated bypass list against the protocol, the port and the host (with '*' wildcards)
	public static boolean matchesBypass(String bypassList, String host, int port, String protocol)
	{
		try
		{
			if (bypassList == null || bypassList.trim().length() == 0) return false;

			String[] parts = bypassList.split(";");
			for (int iter = 0; iter < parts.length; iter++)
			{
				parts[iter] = parts[iter].trim().toLowerCase();
			}
			if (parts.length == 0) return false;


			if (protocol != null && protocol.trim().length() > 0)
			{
				String proto = protocol.trim().toLowerCase();
				if (!proto.endsWith("://")) proto += "://";
				for (int iter = 0; iter < parts.length; iter++)
				{
					if (parts[iter].equals(proto))
					{
						return true;
					}
				}
			}

			if (port > 0)
			{
				for (int iter = 0; iter < parts.length; iter++)
				{
					if (parts[iter].equals(port + ""))
					{
						return true;
					}
				}
			}

			if (host != null && host.trim().length() > 0)
			{
				String hostLower = host.trim().toLowerCase();
				for (int iter = 0; iter < parts.length; iter++)
				{
					String bypass = parts[iter];
					if (bypass.toLowerCase().equals(hostLower))
					{
						return true;
					}
					if (bypass.contains("*"))
					{
						boolean accepted = false;
						String bypassRule = parts[iter];
						String sample = hostLower;
						while (sample.length() > 0 && bypassRule.length() > 0)
						{
							if (bypassRule == "*")
							{
								accepted = true;
								break;
							}
							else if (bypassRule.charAt(0) == '*')
							{
								while (bypassRule.length() > 0 && bypassRule.charAt(0) == '*')
								{
									bypassRule = bypassRule.substring(1);
								}
								if (bypassRule.length() == 0)
								{
									accepted = true;
								}
								else
								{
									// After skipping the stars, each occurrence of the next literal
									// part in the sample is tried against the rest of the rule. If
									// none matches, the loop ends with no match.
									int length = bypassRule.indexOf("*");
									String value = (length < 0) ? bypassRule : bypassRule.substring(0, length);
									int ptr = sample.indexOf(value);
									while (ptr >= 0 && !accepted)
									{
										// Port 0 and a null protocol leave only the host test. For
										// "*.corp.local" against "a.corp.local", the sample is
										// tried from index 1 and matches ".corp.local" exactly.
										accepted = matchesBypass(bypassRule, sample.substring(ptr), 0, null);
										ptr = sample.indexOf(value, ptr + 1);
									}
								}
							}
							else
							{
								int length = bypassRule.indexOf("*");
								if (length < 0)
								{
									accepted = bypassRule.equals(sample);
								}
								else
								{
									String rval = bypassRule.substring(0, length);
									if (sample.startsWith(rval))
									{
										bypassRule = bypassRule.substring(length);
										sample = sample.substring(length);
										continue;
									}
								}
							}
							// Every path that does not continue ends this entry's test here, with
							// accepted deciding the result.
							break;
						}

						if (accepted)
						{
							return true;
						}
					}
				}
				return false;
			}
			return false;
		}
		catch (Exception exp)
		{
		}
		// Any exception during matching also yields false.
		return false;
	}


	private void refreshAuthHeader()
	{
		// An empty username or password clears the header under any scheme, including a literal
		// header set through setAuthHeader.
		if (this.username.length() == 0 || this.password.length() == 0)
		{
			this.authHeader = "";
			return;
		}
		switch (this.authScheme)
		{
			// Other schemes leave the header as it was.
			case 0:
				this.authHeader = "Basic " + StringUtil5.encode(1, this.username + ":" + this.password);
				break;
		}
	}

	public Object clone() throws CloneNotSupportedException
	{
		ProxySettings2 psNew = (ProxySettings2) super.clone();
		return psNew;
	}
	

}
