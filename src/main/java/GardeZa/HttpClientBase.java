package GardeZa;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base for HTTP requests: holds the request settings read from the operation's settings when it
 * is built, and the response state the sending subclass fills in.
 */
public abstract class HttpClientBase
{
  protected TableAccessor settings;

  protected String url = null;
  protected String httpMethod = null;
  protected String requestBody = null;
  protected String requestContentType = null;

  /**
   * Headers sent with the request, from the header:name and header:value settings.
   */
  protected Hashtable extraHeaders = new Hashtable();

  /**
   * Request cookies, from the settings named cookie:NAME, sent as one header block.
   */
  protected Hashtable requestHeaders = new Hashtable();

  protected Hashtable formFields = new Hashtable();
  protected byte[] formFieldBytes = null;

  /**
   * The file parts of an upload, appended one after another.
   */
  protected byte[] fileBytes = new byte[0];

  protected String boundary = null;
  protected byte[] boundaryBytes = null;

  /**
   * How a POST sends its form fields: "URL" (the default), "querystring" or "multipartformdata".
   */
  protected String postMode = "URL";

  protected String protocolVersion = "1.1";
  protected String charset = "utf-8";
  protected int timeout = 60;

  /**
   * Whether redirects are followed; true unless the followredirects setting says otherwise.
   */
  protected boolean resetCookies = true;

  protected String inputFile = null;

  protected String sslClientCert = null;
  protected String sslClientKey = null;
  protected String authScheme = "";
  protected String authorization = null;
  protected String clientCertName = null;
  protected String proxyRealm = null;

  protected String kerberosSpn = "";
  protected String kerberosRealm = "";
  protected String kerberosKdc = "";

  protected String proxyHost = null;
  protected String proxyEnabled = "false";
  protected int proxyPort = -1;
  protected String proxyUser = null;
  protected String proxyPassword = null;
  private String proxyAuthScheme = null;
  private String proxyAuthorization = null;
  private String proxyAuthMethod = "auto";

  private String socksHost = null;
  private int socksPort = -1;
  private String socksUser = null;
  private String socksPassword = null;
  private String socksType = null;

  protected String[] extraOptions = null;
  protected String recordToFile = null;
  protected boolean useManagedSecurityApi = false;

  protected String logKey = null;
  protected int logLevel = 1;
  protected boolean logBody = false;
  protected String connectionName = null;

  protected Hashtable responseHeaders = new Hashtable();
  protected Hashtable cookies = new Hashtable();
  protected byte[] responseBytes = null;
  protected String responseText = null;
  protected String contentType = null;
  protected String fileName = null;

  public HttpClientBase()
  {
  }

  /**
   * Reads every setting at once, so a bad url, header count or version throws here, before any
   * request is sent.
   */
  public HttpClientBase(TableAccessor settings) throws ApiException2
  {
    loadConfig(settings);
  }

  /**
   * The url given wins over any "url" setting.
   */
  public HttpClientBase(String url, TableAccessor settings) throws ApiException2
  {
    loadConfig(settings);
    this.url = url;
  }

  protected void loadConfig(TableAccessor settings) throws ApiException2
  {
    this.settings = settings;
    url = settings.getProperty("url");

    if (url != null && !url.toLowerCase().startsWith("http://") &&
        !url.toLowerCase().startsWith("https://"))
      throw new XmlWriterException("The url must begin with http:// or https://");

    sslClientCert = settings.getProperty("user");
    sslClientKey = settings.getProperty("password");

    authScheme = settings.getProperty("authscheme");

    kerberosSpn = settings.getProperty("kerberosspn");
    kerberosRealm = settings.getProperty("kerberosrealm");
    kerberosKdc = settings.getProperty("kerberoskdc");

    // settings named cookie:<name>; the 7-character prefix is stripped, so "cookie:sid" is the
    // cookie "sid".
    String[] names = settings.getResultItem().getMatchingNames("cookie:*");
    if (names != null)
    {
      for (int i = 0; i < names.length; i++)
      {
        requestHeaders.put(names[i].substring(7), settings.getProperty(names[i]));
      }
    }

    int count = settings.countResultValues("internalconfig");
    if (count > 0)
    {
      extraOptions = new String[count];
      for (int i = 0; i < count; i++)
      {
        extraOptions[i] = settings.getResultValue("internalconfig", i);
      }
    }

    recordToFile = settings.getProperty("recordtofile");

    count = settings.countResultValues("header:name");
    if (count > 0)
    {
      if (count != settings.countResultValues("header:value"))
        throw new XmlWriterException("Mismatch between header:name and header:value parameters");

      // A later header of the same name replaces the earlier value.
      for (int i = 0; i < count; i++)
      {
        extraHeaders.put(settings.getResultValue("header:name", i), settings.getResultValue("header:value", i));
      }
    }

    timeout = intSetting(settings, "timeout", timeout);

    proxyHost = settings.getProperty("proxy_server");
    proxyEnabled = settings.getProperty("proxy_auto");
    // Lower case, so the "true" test of the sender matches "TRUE" or "True".
    if (StringUtil.isNullOrEmpty(proxyEnabled))
      proxyEnabled = "false";
    else
      proxyEnabled = proxyEnabled.toLowerCase();

    // Port, credentials and authentication method are read only for a fixed proxy.
    if (!StringUtil.isNullOrEmpty(proxyHost) && !proxyEnabled.equals("true"))
    {
      proxyPort = intSetting(settings, "proxy_port", proxyPort);
      proxyUser = settings.getProperty("proxy_user");
      proxyPassword = settings.getProperty("proxy_password");
      proxyAuthorization = settings.getProperty("proxy_authtoken");
      proxyAuthScheme = settings.getProperty("proxy_authscheme");

      String p = settings.getProperty("proxy_ssltype");
      if (p != null)
        proxyAuthMethod = p;
    }

    socksHost = settings.getProperty("firewall_server");
    if (!StringUtil.isNullOrEmpty(socksHost))
    {
      socksPort = intSetting(settings, "firewall_port", socksPort);
      socksUser = settings.getProperty("firewall_user");
      socksPassword = settings.getProperty("firewall_password");
      socksType = settings.getProperty("firewall_type");
    }

    httpMethod = settings.getProperty("method");

    String follow = settings.getProperty("followredirects");
    resetCookies = StringUtil.isNullOrEmpty(follow) || StringUtil.toBoolean(follow, true);

    proxyRealm = settings.getProperty("ifmodifiedsince");
    requestContentType = settings.getProperty("contenttype");

    // An empty "data" setting leaves the body unset; "file://" names a file holding the body.
    String data = settings.getProperty("data");
    if (!StringUtil.isNullOrEmpty(data))
    {
      if (data.startsWith("file://"))
        requestBody = StringUtil.readFile(data.substring("file://".length()));
      else
        requestBody = data;
    }

    // None means "1.1"; "1" is short for "1.0".
    String version = settings.getProperty("httpversion");
    if (version == null || version.equals("1.1"))
      protocolVersion = "1.1";
    else if (version.equals("1.0") || version.equals("1"))
      protocolVersion = "1.0";
    else
      throw new XmlWriterException("Unknown HTTP Protocol version: " + version);

    postMode = settings.getProperty("enctype");
    if (StringUtil.isNullOrEmpty(postMode))
      postMode = "URL";

    String ref = settings.getProperty("referer");
    if (!StringUtil.isNullOrEmpty(ref))
      clientCertName = ref;

    String cs = settings.getProperty("charset");
    if (!StringUtil.isNullOrEmpty(cs))
      charset = cs;

    // The log name and connection id are read only when a verbosity is given.
    if (!StringUtil.isNullOrEmpty(settings.getProperty("verbosity")))
    {
      logKey = settings.getProperty("logfile");
      logLevel = StringUtil.toInt(settings.getProperty("verbosity"), 1);
      connectionName = settings.getProperty("connectionid");
    }

    useManagedSecurityApi = StringUtil.toBoolean(settings.getProperty("UseManagedSecurityAPI"), false);
  }

  /**
   * Joins the fields as name=value pairs with '&'; only the values are URL-encoded. The order
   * is the Hashtable's, so {a=1, b=x y} may give "b=x+y&a=1". No fields give "".
   */
  protected String buildQueryString(Hashtable fields)
  {
    StringBuffer sb = new StringBuffer();
    Enumeration e = fields.keys();
    while (e.hasMoreElements())
    {
      String name = (String)e.nextElement();
      if (sb.length() > 0) sb.append("&");
      sb.append(name);
      sb.append("=");
      sb.append(StringUtil.urlEncode((String)fields.get(name)));
    }
    return sb.toString();
  }

  /**
   * The whole number a setting holds, or dflt when it is empty.
   */
  private static int intSetting(TableAccessor settings, String name, int dflt) throws ApiException2
  {
    String value = settings.getProperty(name);
    if (StringUtil.isNullOrEmpty(value))
      return dflt;
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      throw new XmlWriterException("Invalid value for the " + name + " setting: " + value);
    }
  }

  /**
   * Sends the request and fills in the response.
   */
  protected abstract void executeRequest() throws ApiException2;

  public abstract String getStatusLine();

  public abstract String getFullStatusLine();

  public abstract int getStatusCode();

  /**
   * The content type of the response.
   */
  public abstract String getContentType();

  public abstract String getResponseText();

  public abstract byte[] getResponseBytes();

  public abstract ByteArrayInputStream getResponseStream() throws ApiException2;

  /**
   * Adds a file part to an upload under the form field name.
   */
  public abstract void addUploadFile(String fileFormKey, String filename) throws ApiException2;

  /**
   * Receives the events of the transfer as they happen.
   */
  public abstract void setDelegate(ColumnMetaDataAccess value);

  public String getProxyAuthScheme()
  {
    return proxyAuthScheme;
  }

  public String getProxyAuthorization()
  {
    return proxyAuthorization;
  }

  /**
   * When the proxy is used: "auto" (the default), "always", "never" or "tunnel".
   */
  public String getProxyAuthMethod()
  {
    return proxyAuthMethod;
  }

  public String getSocksHost()
  {
    return socksHost;
  }

  public int getSocksPort()
  {
    return socksPort;
  }

  public String getSocksUser()
  {
    return socksUser;
  }

  public String getSocksPassword()
  {
    return socksPassword;
  }

  /**
   * "none", "tunnel", "socks4" or "socks5".
   */
  public String getSocksType()
  {
    return socksType;
  }
}
