/*
 * Fetches a remote feed over HTTP for one request and passes the response to a ResponseReader.
 * respond builds the URL from baseUrl plus the suffix last given to onWarning. It looks up per-URL
 * settings in the request's registry, falling back to the "" entry, and creates a fresh client
 * with this object passed twice to its constructor. It applies those settings, then the proxy or
 * firewall options from the request, and sends either a form body or a plain URL request. The
 * other callback methods are empty, and createWriter always throws.
 */
package LanneTro;

public class HttpFeedFetcher
  implements RequestHandler2, ResultWriter, KeyCallback
{
  private ObjectPair2 client = null;

  private String pathSuffix = "";

  private ResponseReader reader = null;

  private String baseUrl = "";

  public HttpFeedFetcher(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  private void setRequestBody(ODataAnnotations input)
    throws ServiceException, FunctionException
  {
    this.client.setBody(ArrayUtils2.toBytes(NameUtils.serialize(input)));
  }

  /**
   * When enabled holds anything other than "false", auto-detect is switched on and every other
   * setting is skipped; otherwise each non-null setting is copied. authType accepts a name in any
   * case or its numeric code, so "NTLM" and "4" both give scheme 4, and an unrecognised value
   * leaves the scheme unset.
   */
  private void configureHttpAuth(CopyUtils settings, ObjectPair2 target) throws ServiceException
  {
    ProxyConfig proxy = new ProxyConfig();

    if ((settings.enabled != null) && (!settings.enabled.equals("false"))) {
      proxy.setAutoDetect(true);
    } else {
      if (settings.host != null) {
        proxy.setHost(settings.host);
      }
      if (settings.user != null) {
        proxy.setUser(settings.user);
      }
      if (settings.password != null) {
        proxy.setPassword(settings.password);
      }
      if (settings.port != null) {
        // A port that parses to 0 is not applied.
        int port = NameUtils.parseIntSafe(settings.port);
        if (port != 0) {
          proxy.setPort(port);
        }
      }
      if (settings.authType != null) {
        if ((settings.authType.toLowerCase().equals("basic")) || (settings.authType.equals("0")))
        {
          proxy.setScheme(0);
        }
        else if ((settings.authType.toLowerCase().equals("digest")) || (settings.authType.equals("1")))
        {
          proxy.setScheme(1);
        }
        else if ((settings.authType.toLowerCase().equals("ntlm")) || (settings.authType.equals("4")))
        {
          proxy.setScheme(4);
        }

      }

      if (settings.proxyType != null) {
        // Any value starting with "auto", in any case, maps to type 0, while the other names must
        // match in full apart from case.
        if ((settings.proxyType.toLowerCase().startsWith("auto")) || (settings.proxyType.equals("0")))
        {
          proxy.setProxyType(0);
        }
        else if ((settings.proxyType.toLowerCase().equals("always")) || (settings.proxyType.equals("1")))
        {
          proxy.setProxyType(1);
        }
        else if ((settings.proxyType.toLowerCase().equals("never")) || (settings.proxyType.equals("2")))
        {
          proxy.setProxyType(2);
        }
        else if ((settings.proxyType.toLowerCase().equals("tunnel")) || (settings.proxyType.equals("3")))
        {
          proxy.setProxyType(3);
        }
      }
    }

    target.setProxy(proxy);
  }

  /**
   * Follows configureHttpAuth for a firewall, with the same handling of enabled, host, user,
   * password and port. firewallType names or codes 1 to 3 select tunnel, socks4 or socks5, and any
   * other value leaves the type unset.
   */
  private void configureFirewall(CopyUtils settings, ObjectPair2 target)
    throws ServiceException
  {
    FirewallSettings firewall = new FirewallSettings();

    if ((settings.enabled != null) && (!settings.enabled.equals("false"))) {
      firewall.setAutoDetect(true);
    } else {
      if (settings.host != null) {
        firewall.setHost(settings.host);
      }
      if (settings.user != null) {
        firewall.setUser(settings.user);
      }
      if (settings.password != null) {
        firewall.setPassword(settings.password);
      }
      if (settings.port != null) {
        int port = NameUtils.parseIntSafe(settings.port);
        if (port != 0) {
          firewall.setPort(port);
        }
      }
      if (settings.firewallType != null) {
        if ((settings.firewallType.toLowerCase().equals("tunnel")) || (settings.firewallType.equals("1")))
        {
          firewall.setType(1);
        }
        else if ((settings.firewallType.toLowerCase().equals("socks4")) || (settings.firewallType.equals("2")))
        {
          firewall.setType(2);
        }
        else if ((settings.firewallType.toLowerCase().equals("socks5")) || (settings.firewallType.equals("3")))
        {
          firewall.setType(3);
        }
      }
    }

    target.setFirewall(firewall);
  }

  @Override
  public void onWarning(String pathSuffix)
  {
    // The stored value is the path appended to baseUrl in respond; it stays until replaced, so
    // later requests reuse it.
    this.pathSuffix = pathSuffix;
  }

  @Override
  public void respond(RequestContext requestContext, boolean flag)
    throws FunctionException
  {
    String url = this.baseUrl + this.pathSuffix;
    FeedConfig config = null;
    try
    {
      // An entry for the exact normalized URL wins; the "" entry supplies defaults for URLs that
      // have no entry of their own.
      config = (FeedConfig)requestContext.registry.get(NameUtils.normalizePath(url));
      if (config == null) {
        config = (FeedConfig)requestContext.registry.get("");
      }

      // A new client is built on each call, so settings from an earlier request do not carry over.
      this.client = new ObjectPair2(this, this);
      this.client.setTimeout(-1L);

      if (config != null) {
        String headerLine = "";
        if (config.authToken != null) {
          headerLine = AuthKeys.authTokenHeader + ": " + config.authToken;
        }
        if (config.authToken != null) {
          headerLine = AuthKeys.alternateAuthTokenHeader + ": " + config.authToken;
        }
        if (config.user != null) {
          this.client.setUser(config.user);
        }
        if (config.password != null) {
          this.client.setPassword(config.password);
        }
        if (config.port != -1) {
          this.client.setPort(config.port);
        }
        if (config.method != null) {
          this.client.setMethod(config.method);
        }
        if (config.headers != null) {
          headerLine += config.headers;
        }
        // config.headers is appended to the token header line, and the combined string is passed
        // to setHeaders even when it is empty.
        this.client.setHeaders(headerLine);
        if (config.redirectLimit > -1) {
          this.client.setRedirectLimit(config.redirectLimit);
        }
        if (config.proxyHost != null) {
          ProxyConfig proxy = new ProxyConfig();
          proxy.setHost(config.proxyHost);
          proxy.setPort(config.proxyPort);
          // A proxyScheme of -1 selects scheme 3 and sends no proxy credentials; any other scheme
          // also passes the proxy user and password.
          if (config.proxyScheme == -1) {
            proxy.setScheme(3);
          } else {
           proxy.setScheme(config.proxyScheme);
            proxy.setUser(config.proxyUser);
            proxy.setPassword(config.proxyPassword);
          }
          proxy.setProxyType(config.proxyType);
          this.client.setProxy(proxy);
        }
      }

      this.client.addRawHeader("useragent=FeedAgent - http://www.feedagent.example");

      this.client.setRetries(1);

      this.client.setBufferSize(4032);

      String firewallType = requestContext.options.firewallType;
      // A null firewall type counts as "http", so by default the request options configure a proxy
      // rather than a firewall; this runs after the config proxy above.
      if ((firewallType == null) || (firewallType.equalsIgnoreCase("http")))
      {
        configureHttpAuth(requestContext.options, this.client);
      }
      else
      {
        configureFirewall(requestContext.options, this.client);
      }

      this.reader = new ResponseReader(requestContext);
      ODataAnnotations input = requestContext.currentInput();
      // Any method other than GET, compared case-insensitively, sends the serialized current input
      // as a form-encoded body; GET, or having no config, uses setUrl alone.
      if ((config != null) && (config.method != null) && (!"get".equals(config.method.toLowerCase())))
      {
        setRequestBody(input);

        this.client.setMethod(config.method);
        this.client.setContentType("application/x-www-form-urlencoded");
this.client.sendWithBody(url);
      }
      else {
        this.client.setUrl(url);
      }

      this.client.body.setCharset("UTF-8");

      // When client.body holds a non-empty value, the response body goes through its
      // transformString before reading; otherwise the raw body is read.
      if (!this.client.body.getValue().equals(""))
        this.reader.readTransformed(this.client.body.transformString(this.client.getResponseBody()));
      else {
        this.reader.read(this.client.getResponseBody());
      }
      // An error reported by the reader is raised as a FunctionException carrying the reader's
      // code and message.
      if (this.reader.getErrorCode() != null)
        throw new FunctionException(this.reader.getErrorCode(), this.reader.getErrorMessage());
    }
    catch (ServiceException serviceException)
    {
      // With ignoreNotModified set, a 304 status ends the failed fetch quietly with nothing read;
      // any other ServiceException is rethrown with the URL in the message.
      if ((config != null) && (config.ignoreNotModified) && (!NameUtils.isEmpty(this.client.getStatusLine())) && (NameUtils.sameValue("304", this.client.parseStatusCode(this.client.getStatusLine()))))
      {
        return;
      }

      throw new FunctionException("rsb:remote_feed_call", "Failed to get the feed '" + url + "' because of the following error. " + serviceException.getMessage());
    }
  }

  /**
   * This method and the callback methods after it have empty bodies, so anything the client
   * reports through them is dropped.
   */
  @Override
  public void setNameAt(int index, String name)
  {
  }

  @Override
  public void setNamedValue(String name, int index, String value)
  {
  }

  @Override
  public void setValueAt(int index, String value)
  {
  }

  @Override
  public void setCount(int count)
  {
  }

  @Override
  public void setLabelAt(int index, String label)
  {
  }

  @Override
  public void setPair(String name, String value)
  {
  }

  @Override
  public void setTriple(int index, String name, String value)
  {
  }

  @Override
  public void setFlags(String name, boolean[] flags)
  {
  }

  @Override
  public void setDetails(String name, String type, String kind, String label, String value, boolean flag)
  {
  }

  @Override
  public void onVerifyKey(byte[] data, String name, String type, String kind, boolean[] flags)
  {
    // flags[0] stays as the client's own certificate check set it; like the other callbacks,
    // this one ignores what it receives.
  }

  @Override
  public void onMessage(String text)
  {
  }

  @Override
  public void setKind(int kind)
  {
  }

  @Override
  public void setTyped(String type, int index, String value)
  {
  }

  @Override
  public void setBlob(int index, long length, int offset, byte[] data)
  {
  }

  @Override
  public OperationInfo createWriter(RequestContext requestContext)
    throws FunctionException
  {
    // Remote calls never provide operation info, so every call throws.
    throw new FunctionException("info_not_available", "Info is not available for remote calls.");
  }
}
