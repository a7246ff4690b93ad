package LanneTro;

/**
 * Holds various proxy server information.
 */
public class ProxySettings extends AbstractSettings {

  /**
   * The authorization string. It is set directly for the proprietary scheme
   * and rebuilt from user and password for the basic scheme.
   */
  public String authorization;

  /**
   * The proxy host password.
   */
  private String password = "";

  /**
   * The proxy server port.
   */
  private int port = 80;

  /**
   * The proxy host to connect to.
   */
  private String host = "";

  /**
   * The authentication flags of the proxy server.
   */
  private int authFlags;

  /**
   * The proxy user/logon name.
   */
  private String user = "";

  /**
   * The proxy authentication scheme to use.
   */
  private int scheme;

  /**
   * The authentication realm.
   */
  private String realm = "";

  /**
   * Whether automatic proxy detection is used.
   */
  private boolean automaticDetection;

  /**
   * Whether the proxy is enabled.
   */
  private boolean enabled = true;

  /**
   * Create a new instance of proxy settings using scheme BASIC.
   */
  public ProxySettings() {
    super();
    this.authorization = "";
    this.password = "";
    this.port = 80;
    this.host = "";
    this.authFlags = 0;
    this.user = "";
    this.scheme = 0;
    this.realm = "";
    this.automaticDetection = false;
    this.enabled = true;
  }

  /**
   * Create a new instance of proxy settings without user and password.
   *
   * @param host The proxy host to connect to.
   * @param port The proxy server port.
   */
  public ProxySettings(String host, int port) {
    // Delegates with an empty user and password, authFlags 0 and automatic detection off, so the
    // rebuilt authorization stays empty.
    this(host, port, "", "", 0,  false);

  }

  /**
   * Create a new instance of proxy settings with the scheme set to BASIC.
   *
   * @param host     The proxy host to connect to.
   * @param port     The proxy server port.
   * @param user     The proxy user/logon name.
   * @param password The proxy host password.
   */
  public ProxySettings(String host, int port, String user, String password) {
    // Passing false still calls setAutomaticDetection, which throws only when detection is being
    // turned on and the feature is not available.
    this(host, port, user, password, 0, false);
  }

  /**
   * Create a new instance of the proxy information.
   *
   * @param host              The proxy host to connect to.
   * @param port              The proxy server port.
   * @param user              The proxy user/logon name.
   * @param password          The proxy host password.
   * @param authFlags         The authentication flags of the proxy server.
   * @param useSystemProxyHost value passed to setAutomaticDetection
   */
  public ProxySettings(String host, int port, String user, String password, int authFlags, boolean useSystemProxyHost) {
    // Fields are reset before the setters run, because setPassword and setUser call
    // rebuildAuthorization, which reads user, password and scheme.
    super();
    this.authorization = "";
    this.password = "";
    this.port = 80;
    this.host = "";
    this.authFlags = 0;
    this.user = "";
    this.scheme = 0;
    this.realm = "";
    this.automaticDetection = false;
    this.enabled = true;
    this.setHost(host);
    // Password is set before user, so the Basic authorization is finally rebuilt only once both
    // values are present.
    this.setPassword(password);
    this.setPort(port);
    this.setAuthFlags(authFlags);
    this.setUser(user);
    this.setAutomaticDetection(useSystemProxyHost);
  }

  /**
   * @return the string name of the current auth scheme
   */
  public String getSchemeName() {
    return schemeName(this.scheme);
  }

  /**
   * The proxy authentication scheme.
   *
   * @return int
   */
  public int getScheme() {
    return this.scheme;
  }

  /**
   * The authorization string.
   *
   * @return String
   */
  public String getAuthorization() {
    return this.authorization;
  }

  /**
   * The password of this proxy information.
   *
   * @return String
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * The host port of this proxy information.
   *
   * @return int
   */
  public int getPort() {
    return this.port;
  }

  /**
   * The host address of this proxy information.
   *
   * @return String
   */
  public String getHost() {
    return this.host;
  }

  /**
   * Getter for property 'authFlags'.
   *
   * @return int
   */
  public int getAuthFlags() {
    return this.authFlags;
  }

  /**
   * Getter for property 'authFlags' with a default.
   *
   * @param useDefaultForZero if proxy has no auth flags, return 3
   * @return int
   */
  public int resolveAuthFlags(boolean useDefaultForZero) {
    // Zero means no flags were configured; callers that ask for a default get 3 in its place,
    // while any nonzero value is returned unchanged.
    if ((this.authFlags == 0) && useDefaultForZero) {
      return 3;
    }
    return this.authFlags;
  }

  /**
   * The proxy information's user.
   *
   * @return String
   */
  public String getUser() {
    return this.user;
  }

  /**
   * Getter for property 'automaticDetection'.
   *
   * @return boolean
   */
  public boolean isAutomaticDetection() {
    return this.automaticDetection;
  }

  /**
   * Setter for property 'scheme'. Changing the scheme clears the
   * authorization; changing it to NONE also clears user and password.
   *
   * @param scheme int
   */
  public void setScheme(int scheme) {
    // Authorization is cleared only when the scheme actually changes; setting the same scheme
    // again keeps it.
    if (this.scheme != scheme) {
      this.authorization = "";
      // Scheme 3 is "None", so the stored credentials are dropped along with the authorization.
      if (scheme == 3) {
        this.password = "";
        this.user = "";
      }
    }
    this.scheme = scheme;
  }

  /**
   * Sets the authorization string and switches to the proprietary scheme.
   *
   * @param authorization String
   */
  public void setAuthorization(String authorization) {
    // Null becomes an empty string, and the scheme is forced to 2 (Proprietary) without the
    // clearing that setScheme performs.
    this.authorization = (authorization == null) ? "" : authorization;
    this.scheme = 2;
  }

  /**
   * The proxy information's password.
   *
   * @param password String
   */
  public void setPassword(String password) {
    this.password = StringUtil3.nullToEmpty(password);
    // Rebuilding replaces any authorization that was set directly, but only while the scheme is 0
    // (Basic).
    this.rebuildAuthorization();
  }

  /**
   * The proxy information's host port.
   *
   * @param port int
   */
  public void setPort(int port) {
    this.port = port;
  }

  /**
   * The proxy information's host address.
   *
   * @param host String
   */
  public void setHost(String host) {
    this.host = (host != null) ? host : "";
  }

  /**
   * Setter for property 'authFlags'.
   *
   * @param authFlags int
   */
  public void setAuthFlags(int authFlags) {
    this.authFlags = authFlags;
  }

  /**
   * The proxy information's user.
   *
   * @param user String
   */
  public void setUser(String user) {
    this.user = StringUtil3.nullToEmpty(user);
    rebuildAuthorization();
  }

  /**
   * Setter for property 'enabled'.
   *
   * @param enabled boolean
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Setter for property 'realm'.
   *
   * @param realm String
   */
  public void setRealm(String realm) {
    // Unlike the other string setters, null is stored as given here.
    this.realm = realm;
  }

  /**
   * Getter for property 'realm'.
   *
   * @return String
   */
  public String getRealm() {
    return this.realm;
  }

  /**
   * Setter for property 'automaticDetection'.
   *
   * @param automaticDetection boolean
   */
  public void setAutomaticDetection(boolean automaticDetection) {
    // The feature check runs before the flag is stored, so a failed call leaves automaticDetection
    // unchanged.
    if (automaticDetection && !StringUtil3.isEmpty(BaseControl.platformName)) {
        throw new ConfigException(702, "Automatic proxy detection functionality is not available in android.");
    }
    this.automaticDetection = automaticDetection;
  }

  /**
   * Get the proxy authentication scheme name.
   *
   * @param scheme int
   * @return scheme name
   */
  public static String schemeName(int scheme) {
    // These codes match the scheme values used by setScheme, setAuthorization and
    // rebuildAuthorization; an unknown code returns an empty string.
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
   * Return whether windows has enabled proxy setting in control panel
   *
   * @param throwOnError if true may throw ConfigException with 0 code on error
   * @return true if current OS is windows and "ProxyEnable" reg value is set to "1"
   * @throws ConfigException if throwOnError is true and the registry read operation fails
   */
  public static boolean readWindowsProxyEnable(boolean throwOnError)
          throws ConfigException {
    if (!BaseControl.isOs("windows")) {
      return false;
    }
    try {
      // Only the exact value "1" counts as enabled.
      return LocalizedMessages.getLocalizedText("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable").equals("1");
    } catch (Exception e) {
      // With throwOnError false, a failed registry read is reported as disabled rather than as an
      // error.
      if (throwOnError) {
        throw new ConfigException(0, ConfigException.describe(e));
      }
      return false;
    }
  }

  /**
   * Return string value of windows proxy setting in control panel
   *
   * @param throwOnError if true may throw ConfigException on error
   * @return "ProxyServer" reg value, or empty string if not on windows or on error
   * @throws ConfigException if throwOnError is true and the registry read operation fails
   */
  public static String readWindowsProxyServer(boolean throwOnError)
          throws ConfigException {
    if (!BaseControl.isOs("windows")) {
      return "";
    }
    try {
      return LocalizedMessages.getLocalizedText("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");
    } catch (Exception e) {
      if (throwOnError) {
        throw new ConfigException(0, ConfigException.describe(e));
      }
      return "";
    }
  }

  /**
   * Return true if the host, port, or url scheme matches the windows proxy override setting
   *
   * @param host   host name without scheme prefix
   * @param port   url port
   * @param scheme url scheme
   * @return true if port, host or scheme matches configured proxy override setting
   */
  public static boolean matchesWindowsProxyOverride(String host, int port, String scheme) {
    if (!BaseControl.isOs("windows")) {
      return false;
    }
    try {
      // Any failure while reading or matching is treated as no override match.
      return matchesProxyOverride(LocalizedMessages.getLocalizedText("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyOverride"), host, port, scheme);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Return true if the host, port, or url scheme matches the proxy override setting.
   *
   * @param proxyOverride semicolon-separated list of host, port or scheme patterns
   * @param host          host name without scheme prefix
   * @param port          url port
   * @param scheme        url scheme
   * @return true if port, host or scheme matches configured proxy override setting
   */
  public static boolean matchesProxyOverride(String proxyOverride, String host, int port, String scheme) {
    try {
      if (proxyOverride == null || proxyOverride.trim().length() == 0) {
        return false;
      }
      // Each entry is trimmed and lowercased once, so the comparisons below are case-insensitive;
      // empty entries such as those from ";;" are never equal to a non-empty host.
      String[] hosts = proxyOverride.split(";");
      for (int u = 0; u < hosts.length; u++) {
        hosts[u] = hosts[u].trim().toLowerCase();
      }
      if (hosts.length == 0) {
        return false;
      }

      if (scheme != null && scheme.trim().length() > 0) {
        scheme = scheme.trim().toLowerCase();
        if (scheme.endsWith("://") == false) {
          scheme = scheme + "://";
        }
        for (int u = 0; u < hosts.length; u++) {
          if (hosts[u].equals(scheme)) {
            return true;
          }
        }
      }

      // Port entries are compared as decimal text; for example, port 8080 matches the entry
      // "8080", and zero or negative ports are never checked.
      if (port > 0) {
        for (int u = 0; u < hosts.length; u++) {
          if (hosts[u].equals(port + "")) {
            return true;
          }
        }
      }

      if (host == null || host.trim().length() <= 0) {
        return false;
      }
      host = host.trim().toLowerCase();
      for (int u = 0; u < hosts.length; u++) {
        if (hosts[u].toLowerCase().equals(host)) {
          return true;
        }
        // A wildcard entry is matched piece by piece: a leading "*" moves the host forward to the
        // next literal piece, and a literal prefix must match exactly before the pattern
        // continues.
        if (hosts[u].contains("*")) {
          // wildcard match of the host against the pattern
          boolean matched = false;
          String hostPattern = host.toLowerCase();
          String exclPattern = hosts[u];
          while (hostPattern.length() > 0 && exclPattern.length() > 0) {
            // This is a reference comparison, not a content comparison, so the loop relies on the
            // later leading-"*" branch for a lone "*".
            if (exclPattern == "*") {
              matched = true;
              break;
            }
            if (exclPattern.charAt(0) == '*') {
              while (exclPattern.length() > 0 && exclPattern.charAt(0) == '*') {
                exclPattern = exclPattern.substring(1);
              }
              // When only asterisks remained, for example "foo.*", everything after the matched
              // prefix is accepted.
              if (exclPattern.length() == 0) {
                matched = true;
              } else {
                int i1 = exclPattern.indexOf("*");
                // The search text is the literal piece up to the next "*", or the rest of the
                // pattern if there is none; the rest of the pattern is tried from each place where
                // it occurs in the host.
                String piece = i1 < 0 ? exclPattern : exclPattern.substring(0, i1);
                for (int ia = hostPattern.indexOf(piece); ia >= 0 && !matched; ia = hostPattern.indexOf(piece, ia + 1)) {
                  matched = matchesProxyOverride(exclPattern, hostPattern.substring(ia), 0, null);
                }
                break;
              }
            } else {
              int i1 = exclPattern.indexOf("*");
              if (i1 < 0) {
                // With no asterisk left, the remaining host must equal the remaining pattern
                // exactly; for example, "*.example.com" against "a.example.com" ends here as
                // equal.
                matched = exclPattern.equals(hostPattern);
                break;
              } else {
                if (!hostPattern.substring(0, Math.min(i1, hostPattern.length())).equals(exclPattern.substring(0, i1))) {
                  break;
                }
                hostPattern = hostPattern.substring(i1);
                exclPattern = exclPattern.substring(i1);
              }
            }
          }

          if (matched) {
            return true;
          }
        }
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Rebuilds the authorization string from user and password
   */
  private void rebuildAuthorization() {
    // An empty user or password clears the value.
    if (this.user.length() == 0 ||
            this.password.length() == 0) {
      this.authorization = "";
      return;
    }

    switch (this.scheme) {
      case 0:
        // For a user "u" and password "p", this encodes "u:p" and prefixes it with "Basic ".
        this.authorization = "Basic " +
                StringUtil3.encode(1,
                        this.user + ":" + this.password);
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
