package LanneTro;

/**
 * Stores settings for a firewall connection.
 */
public class FirewallSettings extends CertificateBase {

  private boolean connected = false;
  private String authorization = "";
  private String host = "";
  private String password = "";
  private int port = 0;
  private int type = 0;
  private String user = "";
  private boolean autoDetect = false;
  private String authType = "";
  private String authData = "";
  private boolean enabled = true;
  private String userAgent = "";
  private String requestPath = "";

  /**
   * Creates a new FirewallSettings object.
   */
  public FirewallSettings() {
    super();
  }

  /**
   * Creates a new FirewallSettings object with Host, Password, Port, Type, and User.
   */
  public FirewallSettings(String host,
                          String password,
                          int port,
                          int type,
                          String user) {
    // Setters run in this order so setType sees the port already set and does not replace it with
    // a default.
    super();
    setHost(host);
    setPassword(password);
    setPort(port);
    setType(type);
    setUser(user);
  }

  /**
   * The authorization value, derived from the user and password or set directly.
   */
  public String getAuthorization() {
    return authorization;
  }


  /**
   * The host name of the firewall.
   */
  public String getHost() {
    return host;
  }


  /**
   * The password for the firewall.
   */
  public String getPassword() {
    return password;
  }


  /**
   * The port for the firewall.
   */
  public int getPort() {
    return port;
  }


  /**
   * Identifies the firewall type (0 means none).
   */
  public int getType() {
    return type;
  }


  /**
   * The username for the firewall if applicable.
   */
  public String getUser() {
    return user;
  }


  /**
   * Identifies if the firewall is connected.
   */
  public boolean isConnected() {
    return connected;
  }


  /**
   * Whether automatic firewall detection is turned on.
   */
  public boolean isAutoDetect() {
    return autoDetect;
  }


  public String getAuthType() {
    return authType;
  }


  public String getAuthData() {
    return authData;
  }


  /**
   * Sets the authorization value; null is stored as an empty string.
   */
  public void setAuthorization(String authorization) throws ServiceException {
    if (connected)
      throw new ServiceException(211, "Cannot change Firewall Authorization while connected.");

    // Unlike setPassword and setUser, this does not rebuild anything, so a later user or password
    // change overwrites the value set here.
    this.authorization = authorization != null ? authorization : "";
  }


  /**
   * Sets the firewall host.
   */
  public void setHost(String host) {
    if (connected)
      throw new ServiceException(211, "Cannot change Firewall Host while connected.");

    this.host = host != null ? host : "";
  }


  /**
   * Sets the firewall password and rebuilds the authorization value.
   */
  public void setPassword(String password) {
    if (connected)
      throw new ServiceException(211, "Cannot change Firewall Password while connected.");

    this.password = password != null ? password : "";
    updateAuthorization();
  }


  /**
   * The port on the firewall to use to make the connection.
   */
  public void setPort(int port) {
    if (connected)
      throw new ServiceException(211, "Cannot change Firewall Port while connected.");

    this.port = port;
  }


  /**
   * Sets the firewall type. When no port is set yet, it defaults to 80 for
   * type 1 and to 1080 for any other non-zero type.
   */
  public void setType(int type) {
    if (connected)
      throw new ServiceException(211, "Cannot change Firewall Type while connected.");

    this.type = type;
    // Only an unset port is defaulted; a port of 0 with type 0 stays 0.
    if (port == 0 && type != 0)
      port = (type == 1) ? 80 : 1080;
  }


  /**
   * Sets the firewall username and rebuilds the authorization value.
   */
  public void setUser(String value) {
    if (connected)
      throw new ServiceException(211, "Cannot change Firewall User while connected.");

    this.user = value != null ? value : "";
    updateAuthorization();
  }


  /**
   * Turns automatic firewall detection on or off; turning it on is not supported on Android.
   */
  public void setAutoDetect(boolean autoDetect) {
    // A non-empty Android release string means the code is running on Android.
    if (autoDetect && !StringHelper.isEmpty(ExpectRecorder.androidRelease)) {
      throw new ServiceException(702, "Automatic firewall detection functionality is not available in android.");
    }
    if (connected)
      throw new ServiceException(211, "Cannot change Firewall AutoDetect while connected.");

    this.autoDetect = autoDetect;
  }


  /**
   * Neither setAuthType nor setAuthData checks the connected flag, so both can change while
   * connected.
   */
  public void setAuthType(String value) {
    this.authType = value;
  }


  public void setAuthData(String value) {
    this.authData = value;
  }


  /**
   * Rebuilt after every user or password change; both empty gives an empty authorization.
   */
  private void updateAuthorization() {
    if ((user.length() == 0) && (password.length() == 0)) {
      authorization = "";
    } else {
      Pipeline data = new Pipeline(null, new Object());
      data.setEncoding(1);
      data.setLineBreaks(false);
      // The user and password are joined with a colon, e.g. "bob" and "pw" give "bob:pw", before
      // encoding.
      byte[] authBytes = StringHelper.getBytes(user + ":" + password);
      data.setInput(authBytes);

      try {
        // A failure here is ignored, and the authorization is taken from whatever result the
        // builder holds.
        data.setMode(2);
      } catch (ServiceException e) {
      }
      authorization = StringHelper.decodeText(data.getResult());

    }
  }


  /**
   * Controls whether or not the firewall is enabled.
   */
  public boolean isEnabled() {
    return enabled;
  }


  /**
   * Controls whether or not the firewall is enabled.
   */
  public void setEnabled(boolean value) {
    this.enabled = value;
  }


  /**
   * While this is true, most setters throw error 211 instead of changing the value.
   */
  public void setConnected(boolean newConnected) {
    connected = newConnected;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  /**
   * The path a digest proxy's CONNECT is authorized for.
   */
  public String getRequestUri() {
    return requestPath;
  }

  public void setRequestPath(String requestPath) {
    this.requestPath = requestPath;
  }

}
