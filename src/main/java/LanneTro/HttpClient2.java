/*
 * Exposes one HttpEngine through flat accessors: every property read or write forwards either to
 * the engine or to one of its sub-objects, which are the header and parameter lists, the firewall
 * and proxy settings, and three certificate objects. Calls that can raise ConfigException catch it
 * and rethrow it wrapped in CodedRuntimeException. Integer enum codes get string twins that
 * translate names case-insensitively. The same object is handed to the engine as its
 * RedisClientCallback, and each callback method relays to an optional SqlEventHandler listener.
 * Construction builds the engine and applies defaults before any accessor can reach it.
 */
package LanneTro;

/**
 * Implements RedisClientCallback so that the engine, which receives this object at construction,
 * has a target whose methods relay events on to the listener field.
 */
public class HttpClient2
  implements RedisClientCallback
{
  /**
   * Client type codes. getClientTypeName and setClientTypeName translate them to and from the
   * names APPLICATION through JWT in this same order; for example TYPE_MOBILE is 3 and reads back
   * as MOBILE.
   */
  public static final int TYPE_APPLICATION = 0;
  public static final int TYPE_WEB_SERVER = 1;
  public static final int TYPE_DEVICE = 2;
  public static final int TYPE_MOBILE = 3;
  public static final int TYPE_BROWSER = 4;
  public static final int TYPE_JWT = 5;
  /**
   * Redirect mode codes, matching getRedirectModeName: 0 is NEVER, 1 is ALWAYS, 2 is SAME_SCHEME.
   * The constructor starts the engine at 0, the value of REDIRECT_NEVER.
   */
  public static final int REDIRECT_NEVER = 0;
  public static final int REDIRECT_ALWAYS = 1;
  public static final int REDIRECT_SAME_SCHEME = 2;
  /**
   * The single backing engine that owns all settings. It is assigned only in the constructor and
   * is private, so every accessor in the class reaches the same instance.
   */
  private HttpEngine engine = null;
  /**
   * Receiver for relayed callbacks. It may stay null, and in that case each callback method at the
   * end of the class returns without doing anything.
   */
  private SqlEventHandler listener = null;

  /**
   * Builds a client with no listener, so engine events are dropped until setListener supplies one.
   */
  public HttpClient2()
  {
    this(null);
  }

  /**
   * Creates the engine and then applies fixed defaults: empty strings for the label, realm, owner,
   * secret, host name, target, URL and method; code 0 for client type and redirect mode; false for
   * the default flag; and 60 for the timeout.
   */
  public HttpClient2(SqlEventHandler listener)
  {
    this.listener = listener;
    try
    {
      // Both arguments are this wrapper, which is the RedisClientCallback implementation, so the
      // engine is tied to the forwarding methods at the bottom of the class.
      this.engine = new HttpEngine(this, this);
      // flag stays set while the defaults below are applied
      this.engine.initializing = true;
      this.engine.setDefaultFlag(false);
      this.engine.setLabel("");
      this.engine.setRealm("");
      this.engine.setOwner("");
      // The literal 0 here equals TYPE_APPLICATION, and the 0 passed to setRedirectMode equals
      // REDIRECT_NEVER. The named constants are not used, so the two must be kept in step by hand.
      this.engine.setClientType(0);
      this.engine.setSecret("");
      this.engine.setRedirectMode(0);
      this.engine.setHostName("");
      this.engine.setTarget("");
      this.engine.setUrl("");
      this.engine.setMethod("");
      // 60 is the only default that is neither empty nor zero. Any unit it carries comes from
      // HttpEngine.setTimeout, not from this class.
      this.engine.setTimeout(60);
    }
    catch (ConfigException e)
    {
    }
    // This runs outside the try, so the flag is cleared even when a default setter raised
    // ConfigException and the empty catch discarded it. Defaults after the failing step are then
    // skipped, and the constructor itself never throws ConfigException.
    this.engine.initializing = false;
  }

  /**
   * Replaces the listener at any time, including with null. Later callbacks go to the new value,
   * and events that arrived earlier are not replayed.
   */
  public void setListener(SqlEventHandler listener)
  {
    this.listener = listener;
  }

  public String getLabel()
  {
    return this.engine.getLabel();
  }

  /**
   * This is the pattern every setter in the class follows. The engine's ConfigException is
   * rethrown as CodedRuntimeException, which must be unchecked because the method declares no
   * throws clause, so callers are not forced to catch it.
   */
  public void setLabel(String value)
  {
    try
    {
      this.engine.setLabel(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The filter is read and written here like the other text settings, but the constructor does not
   * set it, so its starting value is whatever HttpEngine gives it.
   */
  public String getFilter()
  {
    return this.engine.getFilter();
  }

  public void setFilter(String value)
  {
    try
    {
      this.engine.setFilter(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getRealm()
  {
    return this.engine.getRealm();
  }

  public void setRealm(String value)
  {
    try
    {
      this.engine.setRealm(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getOwner()
  {
    return this.engine.getOwner();
  }

  public void setOwner(String value)
  {
    try
    {
      this.engine.setOwner(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getClientType()
  {
    return this.engine.getClientType();
  }

  /**
   * Maps the engine's code to a name with a switch. An out-of-range code such as 7 throws
   * ConfigException inside the try, and the catch turns it into a CodedRuntimeException carrying
   * the message The Enum value '7' is invalid.
   */
  public String getClientTypeName()
  {
    try
    {
      int value = getClientType();
      switch (value)
      {
      case 0:
        return "APPLICATION";
      case 1:
        return "WEB_SERVER";
      case 2:
        return "DEVICE";
      case 3:
        return "MOBILE";
      case 4:
        return "BROWSER";
      case 5:
        return "JWT";
      default:
        // The default branch covers every code outside 0 to 5, including negative ones, so this
        // getter never returns null.
        throw new ConfigException("The Enum value '" + value + "' is invalid.");
      }
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setClientType(int value)
  {
    try
    {
      this.engine.setClientType(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Compares case-insensitively, one name at a time in code order, so "web_server" leads to
   * setClientType(1). Only a null or an unmatched name throws in this method's own body;
   * setClientType does its own wrapping.
   */
  public void setClientTypeName(String name)
  {
    try
    {
      // This check runs first because calling equalsIgnoreCase on a null receiver would raise
      // NullPointerException instead of producing the ConfigException message.
      if (name == null)
        throw new ConfigException("The Enum string value can't be null.");
      if (name.equalsIgnoreCase("APPLICATION"))
        setClientType(0);
      else if (name.equalsIgnoreCase("WEB_SERVER"))
        setClientType(1);
      else if (name.equalsIgnoreCase("DEVICE"))
        setClientType(2);
      else if (name.equalsIgnoreCase("MOBILE"))
        setClientType(3);
      else if (name.equalsIgnoreCase("BROWSER"))
        setClientType(4);
      else if (name.equalsIgnoreCase("JWT"))
        setClientType(5);
      else
        throw new ConfigException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getSecret()
  {
    return this.engine.getSecret();
  }

  /**
   * The secret is passed to the engine as given. The constructor starts it as an empty string, not
   * null.
   */
  public void setSecret(String value)
  {
    try
    {
      this.engine.setSecret(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public boolean isEnabled()
  {
    return this.engine.isEnabled();
  }

  /**
   * Whether the engine accepts a change while it is running is decided in HttpEngine; here any
   * refusal surfaces only as a wrapped ConfigException.
   */
  public void setEnabled(boolean value)
  {
    try
    {
      this.engine.setEnabled(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Removes an entry by position. The index is not checked here, so what an invalid index does is
   * up to the list's removeElementAt.
   */
  public void removeHeader(int index)
  {
    this.engine.getHeaders().removeElementAt(index);
  }

  /**
   * Empties the engine's header list in one call. The parameter list and the proxy and certificate
   * settings are not affected.
   */
  public void clearHeaders()
  {
    this.engine.getHeaders().clear();
  }

  /**
   * Appends a Cookie4 built with its no-argument constructor. It can be filled in later through
   * the index-based setters, which here are setHeaderValue and setHeaderTag.
   */
  public void addBlankHeader()
  {
    this.engine.getHeaders().add(new Cookie4());
  }

  /**
   * Appends at the end without looking for an existing name, so adding the same name twice gives
   * two separate entries.
   */
  public void addHeader(String name, String value)
  {
    this.engine.getHeaders().add(new Cookie4(name, value));
  }

  /**
   * Number of entries in the engine's header list. Indexes for the per-header accessors run from 0
   * to this value minus one.
   */
  public int getHeaderCount()
  {
    return this.engine.getHeaders().size();
  }

  /**
   * Every per-header accessor casts the stored element to Cookie4. The add methods in this class
   * only ever add Cookie4 entries, so the cast holds for lists built through this class.
   */
  public String getHeaderName(int index)
  {
    return ((Cookie4)this.engine.getHeaders().elementAt(index)).getName();
  }

  public String getHeaderValue(int index)
  {
    return ((Cookie4)this.engine.getHeaders().elementAt(index)).getValue();
  }

  public String getHeaderTag(int index)
  {
    return ((Cookie4)this.engine.getHeaders().elementAt(index)).getTag();
  }

  /**
   * The entry is fetched by index and changed through its own setTag. A ConfigException from the
   * entry is wrapped the same way as one from the engine.
   */
  public void setHeaderTag(int index, String value)
  {
    try
    {
      ((Cookie4)this.engine.getHeaders().elementAt(index)).setTag(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The flag, the enabled state and the data are read-only through this class; none of them has a
   * setter here.
   */
  public String getHeaderFlag(int index)
  {
    return ((Cookie4)this.engine.getHeaders().elementAt(index)).getFlag();
  }

  public boolean isHeaderEnabled(int index)
  {
    return ((Cookie4)this.engine.getHeaders().elementAt(index)).isEnabled();
  }

  public String getHeaderData(int index)
  {
    return ((Cookie4)this.engine.getHeaders().elementAt(index)).getData();
  }

  /**
   * Writes the value of an existing entry. An empty list means index 0 is already out of range, so
   * addBlankHeader or addHeader must run first.
   */
  public void setHeaderValue(int index, String value)
  {
    try
    {
      ((Cookie4)this.engine.getHeaders().elementAt(index)).setValue(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Stores null as the firewall settings; the cast gives the null literal the FirewallSettings4
   * type. The proxy accessors below still call methods on getFirewallSettings(), so what they do
   * afterwards depends on how the engine handles a null setting.
   */
  public void clearProxy()
  {
    try
    {
      this.engine.setFirewallSettings((FirewallSettings4)null);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Installs a fresh FirewallSettings4 from its no-argument constructor. Everything set earlier
   * through the individual proxy setters is replaced along with the old object.
   */
  public void resetProxy()
  {
    try
    {
      this.engine.setFirewallSettings(new FirewallSettings4());
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * This and every proxy getter and setter below read or change the object returned by
   * getFirewallSettings rather than storing values on the engine directly.
   */
  public boolean isUseProxy()
  {
    return this.engine.getFirewallSettings().isUseProxy();
  }

  public void setUseProxy(boolean value)
  {
    try
    {
      this.engine.getFirewallSettings().setUseProxy(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getProxyType()
  {
    return this.engine.getFirewallSettings().getType();
  }

  /**
   * There are four codes: 0 is NONE, 1 is TUNNEL, 2 is SOCKS4 and 3 is SOCKS5. Any other code,
   * such as -1, ends in CodedRuntimeException.
   */
  public String getProxyTypeName()
  {
    try
    {
      int value = getProxyType();
      switch (value)
      {
      case 0:
        return "NONE";
      case 1:
        return "TUNNEL";
      case 2:
        return "SOCKS4";
      case 3:
        return "SOCKS5";
      default:
        throw new ConfigException("The Enum value '" + value + "' is invalid.");
      }
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setProxyType(int value)
  {
    try
    {
      this.engine.getFirewallSettings().setType(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * "socks4" matches SOCKS4 when case is ignored and sets code 2. A name with surrounding spaces,
   * such as " socks4", matches nothing and is rejected.
   */
  public void setProxyTypeName(String name)
  {
    try
    {
      if (name == null)
        throw new ConfigException("The Enum string value can't be null.");
      if (name.equalsIgnoreCase("NONE"))
        setProxyType(0);
      else if (name.equalsIgnoreCase("TUNNEL"))
        setProxyType(1);
      else if (name.equalsIgnoreCase("SOCKS4"))
        setProxyType(2);
      else if (name.equalsIgnoreCase("SOCKS5"))
        setProxyType(3);
      else
        throw new ConfigException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getProxyServer()
  {
    return this.engine.getFirewallSettings().getServer();
  }

  public void setProxyServer(String value)
  {
    try
    {
      this.engine.getFirewallSettings().setServer(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getProxyUser()
  {
    return this.engine.getFirewallSettings().getUser();
  }

  public void setProxyUser(String value)
  {
    try
    {
      this.engine.getFirewallSettings().setUser(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getProxyPort()
  {
    return this.engine.getFirewallSettings().getPort();
  }

  /**
   * The port is passed through as an int with no range check at this layer, so limits such as 0 or
   * values above 65535 are left to FirewallSettings4.setPort.
   */
  public void setProxyPort(int value)
  {
    try
    {
      this.engine.getFirewallSettings().setPort(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getProxyPassword()
  {
    return this.engine.getFirewallSettings().getPassword();
  }

  public void setProxyPassword(String value)
  {
    try
    {
      this.engine.getFirewallSettings().setPassword(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getRedirectMode()
  {
    return this.engine.getRedirectMode();
  }

  /**
   * There are three codes, 0 NEVER, 1 ALWAYS and 2 SAME_SCHEME, the same values as the REDIRECT_
   * constants declared at the top.
   */
  public String getRedirectModeName()
  {
    try
    {
      int value = getRedirectMode();
      switch (value)
      {
      case 0:
        return "NEVER";
      case 1:
        return "ALWAYS";
      case 2:
        return "SAME_SCHEME";
      default:
        throw new ConfigException("The Enum value '" + value + "' is invalid.");
      }
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setRedirectMode(int value)
  {
    try
    {
      this.engine.setRedirectMode(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * "Same_Scheme" matches when case is ignored and sets 2. A null name is rejected with its own
   * message before any comparison is made.
   */
  public void setRedirectModeName(String name)
  {
    try
    {
      if (name == null)
        throw new ConfigException("The Enum string value can't be null.");
      if (name.equalsIgnoreCase("NEVER"))
        setRedirectMode(0);
      else if (name.equalsIgnoreCase("ALWAYS"))
        setRedirectMode(1);
      else if (name.equalsIgnoreCase("SAME_SCHEME"))
        setRedirectMode(2);
      else
        throw new ConfigException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Keep-alive can only be read here; nothing in this class sets it.
   */
  public boolean isKeepAlive()
  {
    return this.engine.isKeepAlive();
  }

  public String getUserAgent()
  {
    return this.engine.getUserAgent();
  }

  public void setUserAgent(String value)
  {
    try
    {
      this.engine.setUserAgent(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getAccept()
  {
    return this.engine.getAccept();
  }

  public void setAccept(String value)
  {
    try
    {
      this.engine.setAccept(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Works like removeHeader, but on the engine's parameter list of ParamEntry items; the two lists
   * are separate.
   */
  public void removeParam(int index)
  {
    this.engine.getParams().removeElementAt(index);
  }

  public void clearParams()
  {
    this.engine.getParams().clear();
  }

  /**
   * Appends a ParamEntry from its no-argument constructor. Unlike a header, both its name and its
   * value can be set later by index.
   */
  public void addBlankParam()
  {
    this.engine.getParams().add(new ParamEntry());
  }

  /**
   * Appends without checking for duplicates, so two parameters with the same name can both be
   * present.
   */
  public void addParam(String name, String value)
  {
    this.engine.getParams().add(new ParamEntry(name, value));
  }

  public int getParamCount()
  {
    return this.engine.getParams().size();
  }

  /**
   * Each per-parameter accessor casts to ParamEntry. That holds as long as only addBlankParam and
   * addParam have filled the list.
   */
  public String getParamName(int index)
  {
    return ((ParamEntry)this.engine.getParams().elementAt(index)).getName();
  }

  /**
   * Renames the entry in place at the given index. A ConfigException from ParamEntry.setName is
   * wrapped like the engine's own errors.
   */
  public void setParamName(int index, String value)
  {
    try
    {
      ((ParamEntry)this.engine.getParams().elementAt(index)).setName(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getParamValue(int index)
  {
    return ((ParamEntry)this.engine.getParams().elementAt(index)).getValue();
  }

  public void setParamValue(int index, String value)
  {
    try
    {
      ((ParamEntry)this.engine.getParams().elementAt(index)).setValue(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The auth accessors from here on all read and write the engine's ProxySettings object; this one
   * stores null there. Later auth getters and setters call methods on getProxySettings(), so their
   * result depends on how the engine handles null.
   */
  public void clearAuth()
  {
    try
    {
      this.engine.setProxySettings((ProxySettings)null);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Replaces the ProxySettings with a new one from its no-argument constructor, so earlier auth
   * type, user, domain and mode values are not carried over.
   */
  public void resetAuth()
  {
    try
    {
      this.engine.setProxySettings(new ProxySettings());
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Builds a new ProxySettings from host and port and gives it to the engine in place of the
   * current one. Values set earlier through setAuthUser and the other setters stay on the old
   * object.
   */
  public void setAuth(String host, int port)
  {
    try
    {
      this.engine.setProxySettings(new ProxySettings(host, port));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Same as the two-argument form, but user and password are also passed straight to the
   * ProxySettings constructor.
   */
  public void setAuth(String host, int port, String user, String password)
  {
    try
    {
      this.engine.setProxySettings(new ProxySettings(host, port, user, password));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getAuthType()
  {
    return this.engine.getProxySettings().getAuthType();
  }

  /**
   * There are six codes, 0 to 5. 3 is NONE rather than 0, so a zero code reads back as BASIC.
   */
  public String getAuthTypeName()
  {
    try
    {
      int value = getAuthType();
      switch (value)
      {
      case 0:
        return "BASIC";
      case 1:
        return "DIGEST";
      case 2:
        return "PROPRIETARY";
      case 3:
        return "NONE";
      case 4:
        return "NTLM";
      case 5:
        return "NEGOTIATE";
      default:
        throw new ConfigException("The Enum value '" + value + "' is invalid.");
      }
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setAuthType(int value)
  {
    try
    {
      this.engine.getProxySettings().setAuthType(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * "ntlm" sets 4 and "none" sets 3. The names are tested in code order, from BASIC to NEGOTIATE.
   */
  public void setAuthTypeName(String name)
  {
    try
    {
      if (name == null)
        throw new ConfigException("The Enum string value can't be null.");
      if (name.equalsIgnoreCase("BASIC"))
        setAuthType(0);
      else if (name.equalsIgnoreCase("DIGEST"))
        setAuthType(1);
      else if (name.equalsIgnoreCase("PROPRIETARY"))
        setAuthType(2);
      else if (name.equalsIgnoreCase("NONE"))
        setAuthType(3);
      else if (name.equalsIgnoreCase("NTLM"))
        setAuthType(4);
      else if (name.equalsIgnoreCase("NEGOTIATE"))
        setAuthType(5);
      else
        throw new ConfigException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public boolean isAuthPreemptive()
  {
    return this.engine.getProxySettings().isAuthPreemptive();
  }

  public void setAuthPreemptive(boolean value)
  {
    try
    {
      this.engine.getProxySettings().setAuthPreemptive(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getAuthUser()
  {
    return this.engine.getProxySettings().getAuthUser();
  }

  public void setAuthUser(String value)
  {
    try
    {
      this.engine.getProxySettings().setAuthUser(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The auth level is a plain int with no name mapping in this class, so any value goes straight
   * to ProxySettings.setAuthLevel.
   */
  public int getAuthLevel()
  {
    return this.engine.getProxySettings().getAuthLevel();
  }

  public void setAuthLevel(int value)
  {
    try
    {
      this.engine.getProxySettings().setAuthLevel(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getAuthDomain()
  {
    return this.engine.getProxySettings().getAuthDomain();
  }

  public void setAuthDomain(String value)
  {
    try
    {
      this.engine.getProxySettings().setAuthDomain(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getAuthMode()
  {
    return this.engine.getProxySettings().getAuthMode();
  }

  /**
   * Here ALWAYS is code 1 and NEVER is code 2, the reverse of the redirect names, where NEVER is 0
   * and ALWAYS is 1.
   */
  public String getAuthModeName()
  {
    try
    {
      int value = getAuthMode();
      switch (value)
      {
      case 0:
        return "AUTOMATIC";
      case 1:
        return "ALWAYS";
      case 2:
        return "NEVER";
      case 3:
        return "TUNNEL";
      default:
        throw new ConfigException("The Enum value '" + value + "' is invalid.");
      }
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setAuthMode(int value)
  {
    try
    {
      this.engine.getProxySettings().setAuthMode(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * "tunnel" sets 3. The name TUNNEL also appears as proxy type 1, but the two tables are
   * independent.
   */
  public void setAuthModeName(String name)
  {
    try
    {
      if (name == null)
        throw new ConfigException("The Enum string value can't be null.");
      if (name.equalsIgnoreCase("AUTOMATIC"))
        setAuthMode(0);
      else if (name.equalsIgnoreCase("ALWAYS"))
        setAuthMode(1);
      else if (name.equalsIgnoreCase("NEVER"))
        setAuthMode(2);
      else if (name.equalsIgnoreCase("TUNNEL"))
        setAuthMode(3);
      else
        throw new ConfigException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getAuthPassword()
  {
    return this.engine.getProxySettings().getAuthPassword();
  }

  public void setAuthPassword(String value)
  {
    try
    {
      this.engine.getProxySettings().setAuthPassword(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getHostName()
  {
    return this.engine.getHostName();
  }

  public void setHostName(String value)
  {
    try
    {
      this.engine.setHostName(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getTarget()
  {
    return this.engine.getTarget();
  }

  public void setTarget(String value)
  {
    try
    {
      this.engine.setTarget(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The host name, target, URL and method are plain strings handed to the engine, which starts
   * each of them as an empty string.
   */
  public String getUrl()
  {
    return this.engine.getUrl();
  }

  public void setUrl(String value)
  {
    try
    {
      this.engine.setUrl(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getMethod()
  {
    return this.engine.getMethod();
  }

  public void setMethod(String value)
  {
    try
    {
      this.engine.setMethod(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Stores null as the client certificate. The getCert-based accessors below call methods on
   * whatever getCert returns afterwards.
   */
  public void clearCert()
  {
    try
    {
      this.engine.setCert((CertificateInfo3)null);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Installs a new CertificateInfo3 from its no-argument constructor in place of any certificate
   * set before.
   */
  public void resetCert()
  {
    try
    {
      this.engine.setCert(new CertificateInfo3());
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Each setCert overload builds a new CertificateInfo3 from its arguments and hands it to the
   * engine, replacing the current object. The variants with a trailing boolean differ only in
   * passing that flag to the constructor.
   */
  public void setCert(boolean flag)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The encoded string is passed to CertificateInfo3 as given; any parsing or validation happens
   * in that constructor.
   */
  public void setCert(String encoded)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(encoded));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCert(String encoded, boolean flag)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(encoded, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Clones the array first, so later changes to the caller's buffer cannot alter the bytes given
   * to the certificate. A null argument stays null instead of failing in clone.
   */
  public void setCert(byte[] encoded)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(encoded != null ? (byte[])encoded.clone() : null));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCert(byte[] encoded, boolean flag)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(encoded != null ? (byte[])encoded.clone() : null, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Selects a certificate by store type code (0 to 17, see getCertStoreTypeName), store, password
   * and subject. Nothing is checked here before the constructor runs.
   */
  public void setCert(int storeType, String store, String password, String subject)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(storeType, store, password, subject));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCert(int storeType, String store, String password, String subject, boolean flag)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(storeType, store, password, subject, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Only the subject is a byte array in this overload, so only that array is cloned; the store and
   * password strings pass unchanged.
   */
  public void setCert(int storeType, String store, String password, byte[] subjectBytes)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(storeType, store, password, subjectBytes != null ? (byte[])subjectBytes.clone() : null));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCert(int storeType, String store, String password, byte[] subjectBytes, boolean flag)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(storeType, store, password, subjectBytes != null ? (byte[])subjectBytes.clone() : null, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Here the store is given as bytes, which are cloned, while the subject stays a string.
   */
  public void setCert(int storeType, byte[] storeBytes, String password, String subject)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(storeType, storeBytes != null ? (byte[])storeBytes.clone() : null, password, subject));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCert(int storeType, byte[] storeBytes, String password, String subject, boolean flag)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(storeType, storeBytes != null ? (byte[])storeBytes.clone() : null, password, subject, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Both arrays are cloned separately, and each has its own null check, so either one may be null
   * without affecting the other.
   */
  public void setCert(int storeType, byte[] storeBytes, String password, byte[] subjectBytes)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(storeType, storeBytes != null ? (byte[])storeBytes.clone() : null, password, subjectBytes != null ? (byte[])subjectBytes.clone() : null));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCert(int storeType, byte[] storeBytes, String password, byte[] subjectBytes, boolean flag)
  {
    try
    {
      this.engine.setCert(new CertificateInfo3(storeType, storeBytes != null ? (byte[])storeBytes.clone() : null, password, subjectBytes != null ? (byte[])subjectBytes.clone() : null, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCertText()
  {
    return this.engine.getCert().getText();
  }

  /**
   * Returns whatever getBytes gives. Unlike the setters, this layer makes no clone of the result.
   */
  public byte[] getCertBytes()
  {
    return this.engine.getCert().getBytes();
  }

  /**
   * Calls setBytes on the object returned by getCert instead of building a new CertificateInfo3 as
   * the setCert overloads do. The input array is cloned first.
   */
  public void setCertBytes(byte[] data)
  {
    try
    {
      this.engine.getCert().setBytes(data != null ? (byte[])data.clone() : null);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Passes data, offset and length to ByteUtils2.slice and stores the result through setBytes.
   * There is no clone step here, and the range is checked only by slice.
   */
  public void setCertBytesRange(byte[] data, int offset, int length)
  {
    try
    {
      this.engine.getCert().setBytes(ByteUtils2.slice(data, offset, length));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Encodes with String.getBytes(), which uses the platform default charset, so non-ASCII text can
   * give different bytes on different machines. A null value raises NullPointerException before
   * the certificate is touched, and the ConfigException catch does not cover it.
   */
  public void setCertText(String value)
  {
    try
    {
      this.engine.getCert().setBytes(value.getBytes());
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCertSubject()
  {
    return this.engine.getCert().getSubject();
  }

  public String getCertIssuer()
  {
    return this.engine.getCert().getIssuer();
  }

  /**
   * The password can be written but has no getter in this class.
   */
  public void setCertPassword(String value)
  {
    try
    {
      this.engine.getCert().setPassword(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCertSerial()
  {
    return this.engine.getCert().getSerial();
  }

  public String getCertThumbprint()
  {
    return this.engine.getCert().getThumbprint();
  }

  public String getCertAlias()
  {
    return this.engine.getCert().getAlias();
  }

  public void setCertAlias(String value)
  {
    try
    {
      this.engine.getCert().setAlias(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCertFriendlyName()
  {
    return this.engine.getCert().getFriendlyName();
  }

  public boolean hasCertKey()
  {
    return this.engine.getCert().hasKey();
  }

  public String getCertKeyId()
  {
    return this.engine.getCert().getKeyId();
  }

  public String getCertExpiry()
  {
    return this.engine.getCert().getExpiry();
  }

  public String getCertSubjectDn()
  {
    return this.engine.getCert().getSubjectDn();
  }

  public void setCertSubjectDn(String value)
  {
    try
    {
      this.engine.getCert().setSubjectDn(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getCertKeyLength()
  {
    return this.engine.getCert().getKeyLength();
  }

  public String getCertFormat()
  {
    return this.engine.getCert().getFormat();
  }

  public String getCertTag()
  {
    return this.engine.getCert().getTag();
  }

  public byte[] getCertRaw()
  {
    return this.engine.getCert().getRaw();
  }

  /**
   * Writes the raw store through setRaw, which is separate from the setBytes path used by
   * setCertBytes. The input array is cloned first.
   */
  public void setCertRaw(byte[] data)
  {
    try
    {
      this.engine.getCert().setRaw(data != null ? (byte[])data.clone() : null);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Despite having no Raw in its name, this writes through setRaw and pairs with setCertRaw.
   * setCertBytesRange is the setBytes counterpart.
   */
  public void setCertRange(byte[] data, int offset, int length)
  {
    try
    {
      this.engine.getCert().setRaw(ByteUtils2.slice(data, offset, length));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Like setCertText, but the default-charset bytes go to setRaw instead of setBytes.
   */
  public void setCertRawText(String value)
  {
    try
    {
      this.engine.getCert().setRaw(value.getBytes());
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCertEncoding()
  {
    return this.engine.getCert().getEncoding();
  }

  public void setCertEncoding(String value)
  {
    try
    {
      this.engine.getCert().setEncoding(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getCertStoreType()
  {
    return this.engine.getCert().getStoreType();
  }

  /**
   * There are eighteen codes, 0 USER through 17 XMLBLOB. The order is not grouped by kind: 10 is
   * SSHPUBLIC_KEY_BLOB while its file form is 13.
   */
  public String getCertStoreTypeName()
  {
    try
    {
      int value = getCertStoreType();
      switch (value)
      {
      case 0:
        return "USER";
      case 1:
        return "MACHINE";
      case 2:
        return "PFXFILE";
      case 3:
        return "PFXBLOB";
      case 4:
        return "JKSFILE";
      case 5:
        return "JKSBLOB";
      case 6:
        return "PEMKEY_FILE";
      case 7:
        return "PEMKEY_BLOB";
      case 8:
        return "PUBLIC_KEY_FILE";
      case 9:
        return "PUBLIC_KEY_BLOB";
      case 10:
        return "SSHPUBLIC_KEY_BLOB";
      case 11:
        return "P7BFILE";
      case 12:
        return "P7BBLOB";
      case 13:
        return "SSHPUBLIC_KEY_FILE";
      case 14:
        return "PPKFILE";
      case 15:
        return "PPKBLOB";
      case 16:
        return "XMLFILE";
      case 17:
        return "XMLBLOB";
      default:
        throw new ConfigException("The Enum value '" + value + "' is invalid.");
      }
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCertStoreType(int value)
  {
    try
    {
      this.engine.getCert().setStoreType(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * A chain of case-insensitive tests in code order, so "pfxblob" sets 3 after three failed
   * comparisons. The same table is repeated in the CA and signer versions, so all three must
   * change together.
   */
  public void setCertStoreTypeName(String name)
  {
    try
    {
      if (name == null)
        throw new ConfigException("The Enum string value can't be null.");
      if (name.equalsIgnoreCase("USER"))
        setCertStoreType(0);
      else if (name.equalsIgnoreCase("MACHINE"))
        setCertStoreType(1);
      else if (name.equalsIgnoreCase("PFXFILE"))
        setCertStoreType(2);
      else if (name.equalsIgnoreCase("PFXBLOB"))
        setCertStoreType(3);
      else if (name.equalsIgnoreCase("JKSFILE"))
        setCertStoreType(4);
      else if (name.equalsIgnoreCase("JKSBLOB"))
        setCertStoreType(5);
      else if (name.equalsIgnoreCase("PEMKEY_FILE"))
        setCertStoreType(6);
      else if (name.equalsIgnoreCase("PEMKEY_BLOB"))
        setCertStoreType(7);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_FILE"))
        setCertStoreType(8);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
        setCertStoreType(9);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
        setCertStoreType(10);
      else if (name.equalsIgnoreCase("P7BFILE"))
        setCertStoreType(11);
      else if (name.equalsIgnoreCase("P7BBLOB"))
        setCertStoreType(12);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
        setCertStoreType(13);
      else if (name.equalsIgnoreCase("PPKFILE"))
        setCertStoreType(14);
      else if (name.equalsIgnoreCase("PPKBLOB"))
        setCertStoreType(15);
      else if (name.equalsIgnoreCase("XMLFILE"))
        setCertStoreType(16);
      else if (name.equalsIgnoreCase("XMLBLOB"))
        setCertStoreType(17);
      else
        throw new ConfigException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCertKeyPath()
  {
    return this.engine.getCert().getKeyPath();
  }

  public void setCertKeyPath(String value)
  {
    try
    {
      this.engine.getCert().setKeyPath(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The store path is read-only here; a store is chosen through the setCert overloads that take a
   * store argument.
   */
  public String getCertStorePath()
  {
    return this.engine.getCert().getStorePath();
  }

  public String getCertIssuerCn()
  {
    return this.engine.getCert().getIssuerCn();
  }

  public String getCertIssuerOrg()
  {
    return this.engine.getCert().getIssuerOrg();
  }

  public String getCertNotBefore()
  {
    return this.engine.getCert().getNotBefore();
  }

  public String getCertNotAfter()
  {
    return this.engine.getCert().getNotAfter();
  }

  /**
   * The serial is set as a hex string but read back through getCertSerial, whose format is decided
   * by CertificateInfo3.
   */
  public void setCertSerialHex(String value)
  {
    try
    {
      this.engine.getCert().setSerialHex(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getCertVersion()
  {
    return this.engine.getCert().getVersion();
  }

  public void setCertVersion(int value)
  {
    try
    {
      this.engine.getCert().setVersion(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCertUsage()
  {
    return this.engine.getCert().getUsage();
  }

  /**
   * Same pattern as the client certificate methods above, but aimed at the engine's CA slot
   * through setCaCert and getCaCert; the two slots never share an object here.
   */
  public void clearCaCert()
  {
    try
    {
      this.engine.setCaCert((CertificateInfo3)null);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void resetCaCert()
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3());
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Each setCaCert overload mirrors the setCert overload with the same parameters and replaces the
   * CA object as a whole.
   */
  public void setCaCert(boolean flag)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCert(String encoded)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(encoded));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCert(String encoded, boolean flag)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(encoded, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The array is cloned before use, with the same null guard as setCert(byte[]).
   */
  public void setCaCert(byte[] encoded)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(encoded != null ? (byte[])encoded.clone() : null));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCert(byte[] encoded, boolean flag)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(encoded != null ? (byte[])encoded.clone() : null, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCert(int storeType, String store, String password, String subject)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(storeType, store, password, subject));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCert(int storeType, String store, String password, String subject, boolean flag)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(storeType, store, password, subject, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCert(int storeType, String store, String password, byte[] subjectBytes)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(storeType, store, password, subjectBytes != null ? (byte[])subjectBytes.clone() : null));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCert(int storeType, String store, String password, byte[] subjectBytes, boolean flag)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(storeType, store, password, subjectBytes != null ? (byte[])subjectBytes.clone() : null, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCert(int storeType, byte[] storeBytes, String password, String subject)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(storeType, storeBytes != null ? (byte[])storeBytes.clone() : null, password, subject));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCert(int storeType, byte[] storeBytes, String password, String subject, boolean flag)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(storeType, storeBytes != null ? (byte[])storeBytes.clone() : null, password, subject, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Store and subject arrays are each cloned if non-null, so the caller may reuse both buffers
   * after this returns.
   */
  public void setCaCert(int storeType, byte[] storeBytes, String password, byte[] subjectBytes)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(storeType, storeBytes != null ? (byte[])storeBytes.clone() : null, password, subjectBytes != null ? (byte[])subjectBytes.clone() : null));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCert(int storeType, byte[] storeBytes, String password, byte[] subjectBytes, boolean flag)
  {
    try
    {
      this.engine.setCaCert(new CertificateInfo3(storeType, storeBytes != null ? (byte[])storeBytes.clone() : null, password, subjectBytes != null ? (byte[])subjectBytes.clone() : null, flag));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCaCertText()
  {
    return this.engine.getCaCert().getText();
  }

  public byte[] getCaCertBytes()
  {
    return this.engine.getCaCert().getBytes();
  }

  /**
   * Updates the current CA object through setBytes and does not replace it; the input is cloned
   * first.
   */
  public void setCaCertBytes(byte[] data)
  {
    try
    {
      this.engine.getCaCert().setBytes(data != null ? (byte[])data.clone() : null);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Unlike setCertRange, which writes through setRaw, this one goes through setBytes.
   * setCaCertRawRange is the raw counterpart.
   */
  public void setCaCertRange(byte[] data, int offset, int length)
  {
    try
    {
      this.engine.getCaCert().setBytes(ByteUtils2.slice(data, offset, length));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Default-charset bytes of the text go to setBytes. A null value fails in getBytes before the CA
   * object is reached.
   */
  public void setCaCertText(String value)
  {
    try
    {
      this.engine.getCaCert().setBytes(value.getBytes());
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCaCertSubject()
  {
    return this.engine.getCaCert().getSubject();
  }

  public String getCaCertIssuer()
  {
    return this.engine.getCaCert().getIssuer();
  }

  public void setCaCertPassword(String value)
  {
    try
    {
      this.engine.getCaCert().setPassword(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCaCertSerial()
  {
    return this.engine.getCaCert().getSerial();
  }

  public String getCaCertThumbprint()
  {
    return this.engine.getCaCert().getThumbprint();
  }

  public String getCaCertAlias()
  {
    return this.engine.getCaCert().getAlias();
  }

  public void setCaCertAlias(String value)
  {
    try
    {
      this.engine.getCaCert().setAlias(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCaCertFriendlyName()
  {
    return this.engine.getCaCert().getFriendlyName();
  }

  public boolean hasCaCertKey()
  {
    return this.engine.getCaCert().hasKey();
  }

  public String getCaCertKeyId()
  {
    return this.engine.getCaCert().getKeyId();
  }

  public String getCaCertExpiry()
  {
    return this.engine.getCaCert().getExpiry();
  }

  public String getCaCertSubjectDn()
  {
    return this.engine.getCaCert().getSubjectDn();
  }

  public void setCaCertSubjectDn(String value)
  {
    try
    {
      this.engine.getCaCert().setSubjectDn(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getCaCertKeyLength()
  {
    return this.engine.getCaCert().getKeyLength();
  }

  public String getCaCertFormat()
  {
    return this.engine.getCaCert().getFormat();
  }

  public String getCaCertTag()
  {
    return this.engine.getCaCert().getTag();
  }

  public byte[] getCaCertRaw()
  {
    return this.engine.getCaCert().getRaw();
  }

  /**
   * Raw store bytes for the CA slot. They are cloned first and kept separate from the setBytes
   * content.
   */
  public void setCaCertRaw(byte[] data)
  {
    try
    {
      this.engine.getCaCert().setRaw(data != null ? (byte[])data.clone() : null);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The slice result goes to setRaw with no clone, matching setCertRange for the client
   * certificate.
   */
  public void setCaCertRawRange(byte[] data, int offset, int length)
  {
    try
    {
      this.engine.getCaCert().setRaw(ByteUtils2.slice(data, offset, length));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCertRawText(String value)
  {
    try
    {
      this.engine.getCaCert().setRaw(value.getBytes());
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCaCertEncoding()
  {
    return this.engine.getCaCert().getEncoding();
  }

  public void setCaCertEncoding(String value)
  {
    try
    {
      this.engine.getCaCert().setEncoding(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getCaCertStoreType()
  {
    return this.engine.getCaCert().getStoreType();
  }

  /**
   * The same eighteen-entry table as getCertStoreTypeName, read from the CA slot. For example, 2
   * gives PFXFILE.
   */
  public String getCaCertStoreTypeName()
  {
    try
    {
      int value = getCaCertStoreType();
      switch (value)
      {
      case 0:
        return "USER";
      case 1:
        return "MACHINE";
      case 2:
        return "PFXFILE";
      case 3:
        return "PFXBLOB";
      case 4:
        return "JKSFILE";
      case 5:
        return "JKSBLOB";
      case 6:
        return "PEMKEY_FILE";
      case 7:
        return "PEMKEY_BLOB";
      case 8:
        return "PUBLIC_KEY_FILE";
      case 9:
        return "PUBLIC_KEY_BLOB";
      case 10:
        return "SSHPUBLIC_KEY_BLOB";
      case 11:
        return "P7BFILE";
      case 12:
        return "P7BBLOB";
      case 13:
        return "SSHPUBLIC_KEY_FILE";
      case 14:
        return "PPKFILE";
      case 15:
        return "PPKBLOB";
      case 16:
        return "XMLFILE";
      case 17:
        return "XMLBLOB";
      default:
        throw new ConfigException("The Enum value '" + value + "' is invalid.");
      }
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setCaCertStoreType(int value)
  {
    try
    {
      this.engine.getCaCert().setStoreType(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * "jksfile" sets 4 on the CA slot. An unknown name such as "pfx" matches no entry and is
   * rejected.
   */
  public void setCaCertStoreTypeName(String name)
  {
    try
    {
      if (name == null)
        throw new ConfigException("The Enum string value can't be null.");
      if (name.equalsIgnoreCase("USER"))
        setCaCertStoreType(0);
      else if (name.equalsIgnoreCase("MACHINE"))
        setCaCertStoreType(1);
      else if (name.equalsIgnoreCase("PFXFILE"))
        setCaCertStoreType(2);
      else if (name.equalsIgnoreCase("PFXBLOB"))
        setCaCertStoreType(3);
      else if (name.equalsIgnoreCase("JKSFILE"))
        setCaCertStoreType(4);
      else if (name.equalsIgnoreCase("JKSBLOB"))
        setCaCertStoreType(5);
      else if (name.equalsIgnoreCase("PEMKEY_FILE"))
        setCaCertStoreType(6);
      else if (name.equalsIgnoreCase("PEMKEY_BLOB"))
        setCaCertStoreType(7);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_FILE"))
        setCaCertStoreType(8);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
        setCaCertStoreType(9);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
        setCaCertStoreType(10);
      else if (name.equalsIgnoreCase("P7BFILE"))
        setCaCertStoreType(11);
      else if (name.equalsIgnoreCase("P7BBLOB"))
        setCaCertStoreType(12);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
        setCaCertStoreType(13);
      else if (name.equalsIgnoreCase("PPKFILE"))
        setCaCertStoreType(14);
      else if (name.equalsIgnoreCase("PPKBLOB"))
        setCaCertStoreType(15);
      else if (name.equalsIgnoreCase("XMLFILE"))
        setCaCertStoreType(16);
      else if (name.equalsIgnoreCase("XMLBLOB"))
        setCaCertStoreType(17);
      else
        throw new ConfigException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCaCertKeyPath()
  {
    return this.engine.getCaCert().getKeyPath();
  }

  public void setCaCertKeyPath(String value)
  {
    try
    {
      this.engine.getCaCert().setKeyPath(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCaCertStorePath()
  {
    return this.engine.getCaCert().getStorePath();
  }

  public String getCaCertIssuerCn()
  {
    return this.engine.getCaCert().getIssuerCn();
  }

  public String getCaCertIssuerOrg()
  {
    return this.engine.getCaCert().getIssuerOrg();
  }

  public String getCaCertNotBefore()
  {
    return this.engine.getCaCert().getNotBefore();
  }

  public String getCaCertNotAfter()
  {
    return this.engine.getCaCert().getNotAfter();
  }

  public void setCaCertSerialHex(String value)
  {
    try
    {
      this.engine.getCaCert().setSerialHex(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getCaCertVersion()
  {
    return this.engine.getCaCert().getVersion();
  }

  public void setCaCertVersion(int value)
  {
    try
    {
      this.engine.getCaCert().setVersion(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getCaCertUsage()
  {
    return this.engine.getCaCert().getUsage();
  }

  /**
   * The signer accessors only call setters on the object getSignerCert returns; none of them hands
   * a new certificate object to the engine.
   */
  public String getSignerCertText()
  {
    return this.engine.getSignerCert().getText();
  }

  public byte[] getSignerCertBytes()
  {
    return this.engine.getSignerCert().getBytes();
  }

  /**
   * Cloned before being written through setBytes, like the client and CA versions.
   */
  public void setSignerCertBytes(byte[] data)
  {
    try
    {
      this.engine.getSignerCert().setBytes(data != null ? (byte[])data.clone() : null);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Goes through setBytes, like setCaCertRange; setSignerCertRawRange writes through setRaw
   * instead.
   */
  public void setSignerCertRange(byte[] data, int offset, int length)
  {
    try
    {
      this.engine.getSignerCert().setBytes(ByteUtils2.slice(data, offset, length));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Default-charset encoding applies here too, so the stored bytes for the same text can differ
   * between platforms.
   */
  public void setSignerCertText(String value)
  {
    try
    {
      this.engine.getSignerCert().setBytes(value.getBytes());
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getSignerCertSubject()
  {
    return this.engine.getSignerCert().getSubject();
  }

  public String getSignerCertIssuer()
  {
    return this.engine.getSignerCert().getIssuer();
  }

  public void setSignerCertPassword(String value)
  {
    try
    {
      this.engine.getSignerCert().setPassword(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getSignerCertSerial()
  {
    return this.engine.getSignerCert().getSerial();
  }

  public String getSignerCertThumbprint()
  {
    return this.engine.getSignerCert().getThumbprint();
  }

  public String getSignerCertAlias()
  {
    return this.engine.getSignerCert().getAlias();
  }

  public void setSignerCertAlias(String value)
  {
    try
    {
      this.engine.getSignerCert().setAlias(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getSignerCertFriendlyName()
  {
    return this.engine.getSignerCert().getFriendlyName();
  }

  public boolean hasSignerCertKey()
  {
    return this.engine.getSignerCert().hasKey();
  }

  public String getSignerCertKeyId()
  {
    return this.engine.getSignerCert().getKeyId();
  }

  public String getSignerCertExpiry()
  {
    return this.engine.getSignerCert().getExpiry();
  }

  public String getSignerCertSubjectDn()
  {
    return this.engine.getSignerCert().getSubjectDn();
  }

  public void setSignerCertSubjectDn(String value)
  {
    try
    {
      this.engine.getSignerCert().setSubjectDn(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getSignerCertKeyLength()
  {
    return this.engine.getSignerCert().getKeyLength();
  }

  public String getSignerCertFormat()
  {
    return this.engine.getSignerCert().getFormat();
  }

  public String getSignerCertTag()
  {
    return this.engine.getSignerCert().getTag();
  }

  public byte[] getSignerCertRaw()
  {
    return this.engine.getSignerCert().getRaw();
  }

  /**
   * The raw input is cloned first; it is stored separately from the setBytes content.
   */
  public void setSignerCertRaw(byte[] data)
  {
    try
    {
      this.engine.getSignerCert().setRaw(data != null ? (byte[])data.clone() : null);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setSignerCertRawRange(byte[] data, int offset, int length)
  {
    try
    {
      this.engine.getSignerCert().setRaw(ByteUtils2.slice(data, offset, length));
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setSignerCertRawText(String value)
  {
    try
    {
      this.engine.getSignerCert().setRaw(value.getBytes());
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getSignerCertEncoding()
  {
    return this.engine.getSignerCert().getEncoding();
  }

  public void setSignerCertEncoding(String value)
  {
    try
    {
      this.engine.getSignerCert().setEncoding(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getSignerCertStoreType()
  {
    return this.engine.getSignerCert().getStoreType();
  }

  /**
   * The same code table as the client and CA slots; an out-of-range code such as 18 ends in
   * CodedRuntimeException.
   */
  public String getSignerCertStoreTypeName()
  {
    try
    {
      int value = getSignerCertStoreType();
      switch (value)
      {
      case 0:
        return "USER";
      case 1:
        return "MACHINE";
      case 2:
        return "PFXFILE";
      case 3:
        return "PFXBLOB";
      case 4:
        return "JKSFILE";
      case 5:
        return "JKSBLOB";
      case 6:
        return "PEMKEY_FILE";
      case 7:
        return "PEMKEY_BLOB";
      case 8:
        return "PUBLIC_KEY_FILE";
      case 9:
        return "PUBLIC_KEY_BLOB";
      case 10:
        return "SSHPUBLIC_KEY_BLOB";
      case 11:
        return "P7BFILE";
      case 12:
        return "P7BBLOB";
      case 13:
        return "SSHPUBLIC_KEY_FILE";
      case 14:
        return "PPKFILE";
      case 15:
        return "PPKBLOB";
      case 16:
        return "XMLFILE";
      case 17:
        return "XMLBLOB";
      default:
        throw new ConfigException("The Enum value '" + value + "' is invalid.");
      }
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void setSignerCertStoreType(int value)
  {
    try
    {
      this.engine.getSignerCert().setStoreType(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * "XmlBlob" sets 17. This is the last test in the chain, so it runs only after every other name
   * has failed to match.
   */
  public void setSignerCertStoreTypeName(String name)
  {
    try
    {
      if (name == null)
        throw new ConfigException("The Enum string value can't be null.");
      if (name.equalsIgnoreCase("USER"))
        setSignerCertStoreType(0);
      else if (name.equalsIgnoreCase("MACHINE"))
        setSignerCertStoreType(1);
      else if (name.equalsIgnoreCase("PFXFILE"))
        setSignerCertStoreType(2);
      else if (name.equalsIgnoreCase("PFXBLOB"))
        setSignerCertStoreType(3);
      else if (name.equalsIgnoreCase("JKSFILE"))
        setSignerCertStoreType(4);
      else if (name.equalsIgnoreCase("JKSBLOB"))
        setSignerCertStoreType(5);
      else if (name.equalsIgnoreCase("PEMKEY_FILE"))
        setSignerCertStoreType(6);
      else if (name.equalsIgnoreCase("PEMKEY_BLOB"))
        setSignerCertStoreType(7);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_FILE"))
        setSignerCertStoreType(8);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
        setSignerCertStoreType(9);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
        setSignerCertStoreType(10);
      else if (name.equalsIgnoreCase("P7BFILE"))
        setSignerCertStoreType(11);
      else if (name.equalsIgnoreCase("P7BBLOB"))
        setSignerCertStoreType(12);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
        setSignerCertStoreType(13);
      else if (name.equalsIgnoreCase("PPKFILE"))
        setSignerCertStoreType(14);
      else if (name.equalsIgnoreCase("PPKBLOB"))
        setSignerCertStoreType(15);
      else if (name.equalsIgnoreCase("XMLFILE"))
        setSignerCertStoreType(16);
      else if (name.equalsIgnoreCase("XMLBLOB"))
        setSignerCertStoreType(17);
      else
        throw new ConfigException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getSignerCertKeyPath()
  {
    return this.engine.getSignerCert().getKeyPath();
  }

  public void setSignerCertKeyPath(String value)
  {
    try
    {
      this.engine.getSignerCert().setKeyPath(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getSignerCertStorePath()
  {
    return this.engine.getSignerCert().getStorePath();
  }

  public String getSignerCertIssuerCn()
  {
    return this.engine.getSignerCert().getIssuerCn();
  }

  public String getSignerCertIssuerOrg()
  {
    return this.engine.getSignerCert().getIssuerOrg();
  }

  public String getSignerCertNotBefore()
  {
    return this.engine.getSignerCert().getNotBefore();
  }

  public String getSignerCertNotAfter()
  {
    return this.engine.getSignerCert().getNotAfter();
  }

  /**
   * The serial is written as a hex string to the signer object; how it is parsed is up to that
   * object.
   */
  public void setSignerCertSerialHex(String value)
  {
    try
    {
      this.engine.getSignerCert().setSerialHex(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public int getSignerCertVersion()
  {
    return this.engine.getSignerCert().getVersion();
  }

  public void setSignerCertVersion(int value)
  {
    try
    {
      this.engine.getSignerCert().setVersion(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getSignerCertUsage()
  {
    return this.engine.getSignerCert().getUsage();
  }

  /**
   * Starts at 60 because of the constructor; later values pass through setTimeout unchanged.
   */
  public int getTimeout()
  {
    return this.engine.getTimeout();
  }

  public void setTimeout(int value)
  {
    try
    {
      this.engine.setTimeout(value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Returns the engine's body bytes without a clone at this layer. getBodyText gives the same
   * content as a string from the engine.
   */
  public byte[] getBody()
  {
    return this.engine.getBody();
  }

  public String getBodyText()
  {
    return this.engine.getBodyText();
  }

  /**
   * setOption and addOption call different engine methods with the same pair of arguments; how
   * each treats an existing name is decided in HttpEngine.
   */
  public void setOption(String name, String value)
  {
    try
    {
      this.engine.setOption(name, value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void addOption(String name, String value)
  {
    try
    {
      this.engine.addOption(name, value);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * This read uses the same try and catch as the setters, so an engine ConfigException reaches the
   * caller as CodedRuntimeException instead of a return value.
   */
  public String getOption(String name)
  {
    try
    {
      return this.engine.getOption(name);
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Delegates to the engine's resetState. The listener is a field of this wrapper, so it is not
   * among the engine state this call reaches.
   */
  public void resetState()
  {
    try
    {
      this.engine.resetState();
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The last error and its text come from the engine, which also reports through onError, so
   * callers can either poll here or listen.
   */
  public String getLastError()
  {
    try
    {
      return this.engine.getLastError();
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public String getLastErrorText()
  {
    try
    {
      return this.engine.getLastErrorText();
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void flush()
  {
    try
    {
      this.engine.flush();
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void close()
  {
    try
    {
      this.engine.close();
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * start, stop, flush and close forward straight to the engine with no state check here, so any
   * rules on calling order live in HttpEngine.
   */
  public void start()
  {
    try
    {
      this.engine.start();
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  public void stop()
  {
    try
    {
      this.engine.stop();
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * The only method that checks the engine for null before using it. Calling it twice runs
   * engine.dispose twice, since nothing here clears the field.
   */
  public void dispose()
  {
    try
    {
      if (this.engine != null)
        this.engine.dispose();
    }
    catch (ConfigException e)
    {
      throw new CodedRuntimeException(e);
    }
  }

  /**
   * Each callback from here on relays its arguments unchanged to a listener method, often one with
   * a different name; this one goes to onMessage. With no listener the event is dropped, not
   * queued.
   */
  public void onInteger(int code, String text)
  {
    if (this.listener != null)
      this.listener.onMessage(code, text);
  }

  /**
   * Forwards to onNamedEvent with the arguments in the same order: name, code, text.
   */
  public void onBulk(String name, int code, String text)
  {
    if (this.listener != null)
      this.listener.onNamedEvent(name, code, text);
  }

  /**
   * The status callback arrives at the listener as onWarning.
   */
  public void onStatus(int code, String text)
  {
    if (this.listener != null)
      this.listener.onWarning(code, text);
  }

  /**
   * The single int is relayed as onCode.
   */
  public void onLength(int value)
  {
    if (this.listener != null)
      this.listener.onCode(value);
  }

  /**
   * One of the few callbacks whose listener method has the same name.
   */
  public void onError(int code, String text)
  {
    if (this.listener != null)
      this.listener.onError(code, text);
  }

  public void onPair(String key, String value)
  {
    if (this.listener != null)
      this.listener.onPair(key, value);
  }

  /**
   * The key and value arrays are passed on as the same references. Nothing is cloned here, unlike
   * in the certificate setters.
   */
  public void onKeys(String[] keys, String[] values)
  {
    if (this.listener != null)
      this.listener.onArrays(keys, values);
  }

  /**
   * The int comes first and the two strings follow, in the same order as onTriple expects.
   */
  public void onRange(int code, String name, String value)
  {
    if (this.listener != null)
      this.listener.onTriple(code, name, value);
  }

  /**
   * The boolean array is passed by reference to onFlags, together with the name.
   */
  public void onBits(String name, boolean[] flags)
  {
    if (this.listener != null)
      this.listener.onFlags(name, flags);
  }

  /**
   * All four arguments go to onParamSets in the same order, with no check that the two arrays are
   * the same length.
   */
  public void onScan(String name, String value, String[] keys, String[] values)
  {
    if (this.listener != null)
      this.listener.onParamSets(name, value, keys, values);
  }

  /**
   * All six values go to onFullEvent without change. The boolean comes last in both signatures.
   */
  public void onConfig(String first, String second, String third, String fourth, String fifth, boolean flag)
  {
    if (this.listener != null)
      this.listener.onFullEvent(first, second, third, fourth, fifth, flag);
  }

  /**
   * The first of two overloads of fireEvent; the byte array and the flags array both go to onBytes
   * uncopied.
   */
  public void fireEvent(byte[] data, String first, String second, String third, boolean[] flags)
  {
    if (this.listener != null)
      this.listener.onBytes(data, first, second, third, flags);
  }

  /**
   * The text-only overload relays to onText. Which overload runs is fixed by the argument types at
   * compile time.
   */
  public void fireEvent(String text)
  {
    if (this.listener != null)
      this.listener.onText(text);
  }

  /**
   * The count is relayed to the listener method of the same name.
   */
  public void onCount(int count)
  {
    if (this.listener != null)
      this.listener.onCount(count);
  }

  /**
   * Has the same shape as onBulk, but is routed to onLabeledEvent, so the listener can tell the
   * two sources apart.
   */
  public void onHash(String name, int code, String text)
  {
    if (this.listener != null)
      this.listener.onLabeledEvent(name, code, text);
  }

  /**
   * Position is a long and length an int, passed with the data array to the listener's onBlock. No
   * check here ties length to the array's size.
   */
  public void onBlock(int code, long position, int length, byte[] data)
  {
    if (this.listener != null)
      this.listener.onBlock(code, position, length, data);
  }
}
