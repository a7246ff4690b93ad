/*
 * Holds proxy host, port, credentials, mode and authentication scheme. When a credential changes,
 * the authorization value is kept in step: under scheme 0 it becomes a Basic header built from the
 * username and password. Static helpers read the proxy values from the Windows Internet Settings
 * registry key. They also match a host, port or scheme against a semicolon-separated bypass list
 * that accepts '*' wildcards.
 */
package GardeZa;

public class ProxyConfig extends ConfigBase {

	/**
	 * Rebuilt by updateAuthorization under scheme 0, cleared by setScheme when the scheme changes,
	 * and replaced by setAuthorization.
	 */
	public String authorization = "";

	private String username = "", password = "", domain = "", workstation = "", realm = "", host = "", target = "";
	private int port = 80, mode = 0, scheme = 0;
	private boolean autoDetect = false, enabled = true, preemptive = false;

	public ProxyConfig() {
	}

	public ProxyConfig(String host, int port) throws CodedException {
		this(host, port, "", "", 0, false);
	}

	public ProxyConfig(String host, int port, String username, String password) throws CodedException {
		this(host, port, username, password, 0, false);
	}

	/**
	 * setUsername runs before setPassword and both refresh the authorization, so with both values
	 * non-empty the Basic value is built during the setPassword call while the scheme is still 0.
	 * Throws when autoDetect is true and an Android version is set.
	 */
	public ProxyConfig(String host, int port, String username, String password, int mode, boolean autoDetect) throws CodedException {
		super();
		setHost(host);
		setUsername(username);
		setPort(port);
		setMode(mode);
		setPassword(password);
		setAutoDetect(autoDetect);
	}

	public String schemeName() {
		return schemeName(scheme);
	}

	public int getScheme() {
		return scheme;
	}

	public String getAuthorization() {
		return authorization;
	}

	public String getUsername() {
		return username;
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Mode 0 becomes 3 only when the caller allows the Windows proxy; any other mode is returned
	 * as set.
	 */
	public int resolveMode(boolean windowsProxyAllowed) {

		if (mode == 0 && windowsProxyAllowed)
			return 3;

		return mode;
	}

	public String getPassword() {
		return password;
	}

	public boolean isAutoDetect() {
		return autoDetect;
	}

	/**
	 * A real change clears the authorization without rebuilding it, so switching back to scheme 0
	 * leaves it empty until the username or password is set again.
	 */
	public void setScheme(int scheme) {

		if (this.scheme != scheme) {

			authorization = "";

			// scheme 3 is "None": credentials are dropped
			if (scheme == 3) {
				username = "";
				password = "";
			}
		}

		this.scheme = scheme;
	}

	/**
	 * Stores null as empty and forces scheme 2, so updateAuthorization leaves the value alone
	 * unless a later credential change makes the username or password empty, which clears it.
	 */
	public void setAuthorization(String authorization) {
		this.authorization = authorization == null ? "" : authorization;
		this.scheme = 2;
	}

	public void setUsername(String username) {
		this.username = StringUtil.emptyIfNull(username);
		updateAuthorization();
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host != null ? host : "";
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPassword(String password) {
		this.password = StringUtil.emptyIfNull(password);
		updateAuthorization();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Unlike the username and password, the domain, workstation, realm and target keep null as
	 * given.
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}

	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}

	public String getWorkstation() {
		return workstation;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getRealm() {
		return realm;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	public void setPreemptive(boolean preemptive) {
		this.preemptive = preemptive;
	}

	public boolean isPreemptive() {
		return this.preemptive;
	}

	public void setAutoDetect(boolean autoDetect) throws CodedException {

		// Any non-empty Android version string blocks turning detection on.
		if (autoDetect && !StringUtil.isNullOrEmpty(ComponentBase.androidVersion))
			throw new CodedException(702, "Automatic proxy detection functionality is not available in android.");

		this.autoDetect = autoDetect;
	}

	public static String schemeName(int scheme) {

		switch (scheme) {

		case 0:
			return "Basic";

		case 1:
			return "Digest";

		case 2:
			return "Proprietary";

		case 3:
			return "None";

		case 4:
			return "NTLM";

		case 5:
			return "Negotiate";

		case 6:
			return "Automatic";

		default:
			return "";
		}
	}

	/**
	 * True only on Windows when the ProxyEnable value reads "1". A failed read gives false, or a
	 * CodedException with code 0 when throwUnavailable is set.
	 */
	public static boolean isWindowsProxyEnabled(boolean throwUnavailable) throws CodedException {

		if (!ComponentBase.isOs("windows"))
			return false;

		try {
			return WindowsRegistry.readValue("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable").equals("1") ? true : false;
		}

		catch (Exception e) {

			if (throwUnavailable)
				throw new CodedException(0, CodedException.describe(e));
		}

		return false;
	}

	/**
	 * Returns the ProxyServer string, or empty when not on Windows or when a read fails and
	 * throwUnavailable is not set.
	 */
	public static String getWindowsProxyServer(boolean throwUnavailable) throws CodedException {

		if (!ComponentBase.isOs("windows"))
			return "";

		try {
			return WindowsRegistry.readValue("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");
		}

		catch (Exception e) {

			if (throwUnavailable)
				throw new CodedException(0, CodedException.describe(e));
		}

		return "";
	}

	/**
	 * Any failure while reading or matching ProxyOverride counts as not bypassed.
	 */
	public static boolean isBypassed(String host, int port, String schemeDelimited) {

		if (!ComponentBase.isOs("windows"))
			return false;

		try {

			String bypass = WindowsRegistry.readValue("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyOverride");
			return matchesBypassList(bypass, host, port, schemeDelimited);
		}

		catch (Exception e) {
			return false;
		}
	}

	public static boolean matchesBypassList(String bypassList, String host, int port, String schemeDelimited) {

		try {

			if (bypassList == null || bypassList.trim().length() == 0)
				return false;

			String[] bypass = bypassList.split(";");

			for (int i = 0; i < bypass.length; i++)
				bypass[i] = bypass[i].trim().toLowerCase();

			if (bypass.length == 0)
				return false;

			if (schemeDelimited != null && schemeDelimited.trim().length() > 0) {

				schemeDelimited = schemeDelimited.trim().toLowerCase();

				if (!schemeDelimited.endsWith("://"))
					schemeDelimited += "://";

				for (int i = 0; i < bypass.length; i++)
					if (bypass[i].equals(schemeDelimited))
						return true;
			}

			if (port > 0)
				for (int i = 0; i < bypass.length; i++)
					if (bypass[i].equals(port + ""))
						return true;

			if (host != null && host.trim().length() > 0) {

				host = host.trim().toLowerCase();

				for (int i = 0; i < bypass.length; i++) {

					if (bypass[i].toLowerCase().equals(host))
						return true;

					if (bypass[i].contains("*")) {

						// wildcard match of the host against the bypass entry
						String a = host, b = bypass[i];
						boolean matched = false;

						// Literal text before a star is consumed from both sides: web* against
						// web1.local strips web, leaving * to match the rest.
						while (a.length() > 0 && b.length() > 0) {

							if (b == "*") {
								matched = true;
								break;
							}

							if (b.charAt(0) == '*') {

								while (b.length() > 0 && b.charAt(0) == '*')
									b = b.substring(1);

								if (b.length() == 0) {
									matched = true;
									break;
								}

								int star = b.indexOf("*");
								String search = star < 0 ? b : b.substring(0, star);
								// Every occurrence of the next literal run is tried against the
								// rest of the entry.
								int index = a.indexOf(search);

								while (index >= 0 && !matched) {
									// Recurses with the remaining pattern as a one-entry list and
									// the remaining host: *.corp.local on web.corp.local finds
									// .corp.local at index 3, and the recursive exact host
									// comparison succeeds.
									matched = matchesBypassList(b, a.substring(index), 0, null);
									index = a.indexOf(search, index + 1);
								}

								break;
							}

							else {

								int star = b.indexOf("*");

								// With no star left, the rest of the host must equal the rest of
								// the entry.
								if (star < 0) {
									matched = b.equals(a);
									break;
								}

								else {

									if (a.substring(0, Math.min(star, a.length())).equals(b.substring(0, star))) {
										a = a.substring(star);
										b = b.substring(star);
									}

									else
										break;
								}
							}
						}

						if (matched)
							return true;

					}
				}
			}

			return false;
		}

		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Clears the value when either credential is empty. Otherwise only scheme 0 builds a Basic
	 * value from the base64 of username:password, and every other scheme keeps whatever is stored.
	 */
	private void updateAuthorization() {

		if (password.length() == 0 || username.length() == 0) {

			authorization = "";
			return;
		}

		switch (scheme) {

		case 0:

			authorization = "Basic " + StringUtil.base64Encode(1, username + ":" + password);
			break;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
