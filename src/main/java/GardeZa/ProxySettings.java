package GardeZa;

/**
 * Holds proxy host, port, credentials and auth method; an Authorization value is derived from the
 * credentials only for Basic auth.
 */
public class ProxySettings extends CertificateBase {
	public String authorization = "";
	private String password = "";
	private int port = 80;

	private String host = "";

	private int protocolType = 0x0;
	private String username = "";

	private int authMethod = 0x0;

	private boolean autoDetect = false; // Auto detect proxy settings for the
										// system

	private boolean enabled = true;

	public static final int AUTH_BASIC = 0;
	public static final int AUTH_DIGEST = 1;
	public static final int AUTH_PROPRIETARY = 2;
	public static final int AUTH_NONE = 3;
	public static final int AUTH_NTLM = 4;
	public static final int AUTH_NEGOTIATE = 5;
	public static final int AUTH_AUTOMATIC = 6;

	public static final String BASIC_NAME = "Basic";
	public static final String DIGEST_NAME = "Digest";
	public static final String PROPRIETARY_NAME = "Proprietary";
	public static final String NONE_NAME = "None";
	public static final String NTLM_NAME = "NTLM";
	public static final String NEGOTIATE_NAME = "Negotiate";
	public static final String AUTOMATIC_NAME = "Automatic";

	public ProxySettings() {
	}

	public ProxySettings(String host, int port) {
		this(host, port, "", "", 0, false);
	}

	public ProxySettings(String host, int port, String username, String password) {
		this(host, port, username, password, 0, false);
	}

	/**
	 * Setters run in this order, so the password is set while the username is still empty, and the
	 * Basic value is rebuilt when the username arrives.
	 */
	public ProxySettings(String host, int port, String username, String password, int protocolType, boolean autoDetect) {
		this.setHost(host);
		this.setPassword(password);
		this.setPort(port);
		this.setProtocolType(protocolType);
		this.setUsername(username);
		this.setAutoDetect(autoDetect);
	}

	public String getAuthMethodName() {
		return schemeNameOf(this.authMethod);
	}

	public int getAuthMethod() {
		return this.authMethod;
	}

	public String getAuthorization() {
		return authorization;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	public int getProtocolType() {
		return protocolType;
	}

	/**
	 * With protocol type 0 and STARTTLS requested, this reports type 3; any other stored type is
	 * returned unchanged.
	 */
	public int getEffectiveProtocolType(boolean withStarttls) {
		if (protocolType == 0 && withStarttls)
			return 3;
		return protocolType;
	}

	public String getUsernameValue() {
		return username;
	}

	public boolean isAutoDetect() {
		return autoDetect;
	}

	public void setAuthMethod(int authMethod) {
		// Changing the method always clears any stored authorization, including one set directly,
		// and switching to None also clears both credentials.
		if (this.authMethod != authMethod) {
			authorization = "";
			// Regardless of the authentication method, if it is set to "None"
			// then the authentication information (username/password) can be
			// ignored.
			if (authMethod == AUTH_NONE) {
				password = "";
				username = "";
			}
		}
		// The authorization is not rebuilt here, so after switching to Basic it stays empty until
		// the username or password is set again.
		this.authMethod = authMethod;
	}

	public void setAuthorization(String authorization) {
		this.authorization = null == authorization ? "" : authorization;
		// Setting a raw authorization value always switches the method to Proprietary, so a later
		// setAuthMethod with another value clears it.
		this.authMethod = AUTH_PROPRIETARY;
	}

	public void setPassword(String password) {
		// Each credential change recomputes the authorization, so a Basic value tracks the current
		// username and password.
		this.password = ByteUtil.normalize(password);

		updateAuthorization();
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host != null ? host : "";
	}

	public void setProtocolType(int connectionProtocol) {
		this.protocolType = connectionProtocol;
	}

	public void setUsername(String username) {
		this.username = ByteUtil.normalize(username);

		updateAuthorization();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setAutoDetect(boolean autoDetect) {
		// Any non-empty Android version makes this throw when the flag passed is true.
		if (autoDetect && !ByteUtil.isEmpty(ComponentBase.androidVersion)) {
			throw new ErrorUtil(702, "Automatic proxy detection functionality is not available in android.");
		}
		this.autoDetect = autoDetect;
	}

	// logic/helper to display the auth method name
	public static String schemeNameOf(int authScheme) {
		// Any code outside 0 to 6 yields an empty name instead of throwing.
		switch (authScheme) {
		case AUTH_BASIC:
			return BASIC_NAME;

		case AUTH_DIGEST:
			return DIGEST_NAME;

		case AUTH_PROPRIETARY:
			return PROPRIETARY_NAME;

		case AUTH_NONE:
			return NONE_NAME;

		case AUTH_NTLM:
			return NTLM_NAME;

		case AUTH_NEGOTIATE:
			return NEGOTIATE_NAME;

		case AUTH_AUTOMATIC:
			return AUTOMATIC_NAME;
		}

		return "";
	}

	// Get the proxy enabled setting from registry for IE
	public static boolean readProxyEnabled(boolean throwException) throws ErrorUtil {
		try {
			String strProxyEnabled = ProtocolLogger
					.decrypt("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable");
			// Only the exact registry string "1" counts as enabled; any read failure gives false
			// unless throwException is set.
			return strProxyEnabled.equals("1") ? true : false;
		} catch (Exception ex) {
			if (throwException) {
				throw new ErrorUtil(0, ErrorUtil.describe(ex));
			}
		}
		return false;
	}

	// Get the proxy server value from registry for IE
	public static String readProxyServer(boolean throwException) throws ErrorUtil {
		try {
			String strProxyServer = ProtocolLogger
					.decrypt("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");
			return strProxyServer;
		} catch (Exception ex) {
			if (throwException) {
				throw new ErrorUtil(0, ErrorUtil.describe(ex));
			}
		}
		return "";
	}

	// Find whether a host, address and scheme are bypassed by the registry
	// entry for IE
	//
	// Access registry for "ProxyOverride" setting.
	// The entries of the list are separated by ';'.
	public static boolean isRegistryBypassed(String host, int port, String scheme) {
		try {
			// Read the proxy bypass list
			String strProxyOverride = ProtocolLogger
					.decrypt("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyOverride");

			// A failed registry read is treated as "not bypassed".
			return matchesBypassList(strProxyOverride, host, port, scheme);
		} catch (Exception ex) {
			return false;
		}
	}

	// Check if given scheme, port or host is in the bypass list
	public static boolean matchesBypassList(String strProxyOverride, String host, int port, String scheme) {
		try {
			if (strProxyOverride == null || strProxyOverride.trim().length() == 0)
				return false;

			// Split the string into tokens
			String[] strOverrideTokens = strProxyOverride.split(";");

			// Convert all tokens into their lower case form to ignore the case
			for (int i = 0; i < strOverrideTokens.length; i++)
				strOverrideTokens[i] = strOverrideTokens[i].trim().toLowerCase();

			// Iterate list of tokens to see whether the host / address is
			// marked as bypass or not
			if (strOverrideTokens.length == 0)
				return false;

			if (scheme != null && scheme.trim().length() > 0) {
				// Check the bypass list for Scheme
				String strSchemeName = scheme.trim().toLowerCase();
				if (!strSchemeName.endsWith("://"))
					strSchemeName += "://";

				// Check if scheme exists in the bypass registry list
				for (int i = 0; i < strOverrideTokens.length; i++) {
					// Match the scheme in the proxy registry
					if (strOverrideTokens[i].equals(strSchemeName))
						return true;
				}
			}

			// Check the bypass list for Port
			if (port > 0) {
				// A port of zero or less skips the port check, so a bare number token can only
				// match a positive port.
				for (int i = 0; i < strOverrideTokens.length; i++) {
					// Match the port in the proxy registry
					if (strOverrideTokens[i].equals(port + ""))
						return true;
				}
			}

			if (host != null && host.trim().length() > 0) {
				// Check the bypass list for Host
				host = host.trim().toLowerCase();
				for (int i = 0; i < strOverrideTokens.length; i++) {
					// Match the host or address in proxy registry
					if (strOverrideTokens[i].toLowerCase().equals(host))
						return true;
					else if (strOverrideTokens[i].contains("*")) {
						// Check for wildcard
						boolean blnCanProceed = false;
						String strHost = host;
						String strTempToken = strOverrideTokens[i];
						// Walks the pattern left to right against the host; a run of '*' jumps to
						// the first occurrence of the next literal chunk in the host.
						while (strHost.length() > 0 && strTempToken.length() > 0) {
							// A lone "*" matches everything
							if (strTempToken == "*") {
								blnCanProceed = true;
								break;
							}

							if (strTempToken.charAt(0) == '*') {
								// If this is the first character scrap all the
								// characters on the left side till you find
								// the
								// first non-* char
								while (strTempToken.length() > 0 && strTempToken.charAt(0) == '*')
									strTempToken = strTempToken.substring(1);

								if (strTempToken.length() == 0) {
									// It means the rest of the string contains
									// * so there is no need to compare anything
									// more
									blnCanProceed = true;
									break;
								}

								// Find the first *
								int intStarPos = strTempToken.indexOf("*");

								// Look for the string before starPosition
								String strSubString = strTempToken.substring(0, intStarPos < 0 ? strTempToken.length()
										: intStarPos);

								// Search within the host string for this token, and try the
								// rest of the token from each place where it occurs
								int intSubStringPos = strHost.indexOf(strSubString);
								while (intSubStringPos >= 0 && !blnCanProceed) {
									blnCanProceed = matchesBypassList(strTempToken, strHost.substring(intSubStringPos), 0, null);
									intSubStringPos = strHost.indexOf(strSubString, intSubStringPos + 1);
								}
								break;
							} else {
								// There is a * somewhere in the middle
								// or at the end
								// Fetch the position of the first *
								int intStarPos = strTempToken.indexOf("*");
								if (intStarPos < 0) {
									// No * means just compare the strings.
									blnCanProceed = strTempToken.equals(strHost);
									break;
								} else {
									// There is a * but we are still
									// matching
									// the start
									// of the string
									if (strHost.length() >= intStarPos
											&& strHost.substring(0, intStarPos).equals(strTempToken.substring(0, intStarPos))) {
										// Consumes the matched prefix from both strings so the
										// next pass starts at the '*', e.g. "web*" with "webhost"
										// leaves "host" and "*".
										strHost = strHost.substring(intStarPos);
										strTempToken = strTempToken.substring(intStarPos);
									} else
										// There is a host name mismatch
										// in the
										// start char's, so can't proceed
										break;
								}
							}
						}

						// If the host runs out before the pattern, the loop ends without a match
						// unless a remaining-stars case already set this.
						if (blnCanProceed)
							return true;
					}
				}
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	private void updateAuthorization() {
		// Empty credentials clear the value.
		if (username.length() == 0 || password.length() == 0) {
			authorization = "";
			return;
		}

		switch (authMethod) {
		case AUTH_BASIC:
			// Basic credentials are "username:password" passed through ByteUtil.encode with mode
			// 1.
			authorization = "Basic " + ByteUtil.encode(1, username + ":" + password);
			break;

		default:
			// Cannot generate authorization string from username password. User
			// should directly set the "authorization" instead.
			break;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
