/*
 * Holds the configuration and request state shared by HTTP client subclasses, which supply
 * sendRequest and the response accessors. loadConfig copies the url, credentials, headers,
 * cookies, proxy, firewall, body, version and logging options from a TokenStore into protected
 * fields, and rejects a bad url scheme, mismatched header counts or an unknown HTTP version. Each
 * verb method stores the method name (and the url, if one is given), calls sendRequest, then
 * returns getResponseText, so sendRequest must read these fields and leave the response ready.
 * reset clears per-request data but keeps the connection settings.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

abstract class AbstractHttpRequest implements ConnectionInfo2 
{
    /**
     * Source of every option read by loadConfig; kept so later lookups, such as the cookie:* name
     * search, go back to the same store.
     */
    protected TokenStore settings;

    protected String url = null;

    /**
     * Request headers by name, filled from the header settings and addHeader; a second put with
     * the same name overwrites the first, and setHeaders or reset replace the whole table.
     */
    protected Hashtable headers = new Hashtable();

    /**
     * Parallel arrays of the configured header pairs in setting order, where index i of each
     * belongs together; null when no header:name setting is given and again after reset.
     */
    protected String[] headerNames = null;
    protected String[] headerValues = null;


    /**
     * Formatted internalconfig entries in index order; left null unless that setting's integer
     * value is positive.
     */
    protected String[] internalConfigs = null;

    protected String user = null;
    protected String password = null;
    /**
     * Starts as an empty string, but loadConfig replaces it with the authscheme setting as
     * returned, as it does the kerberos fields below.
     */
    protected String authScheme = "";


    protected String kerberosSpn = "";



    protected String kerberosRealm = "";



    protected String kerberosKdc = "";


    protected String proxyServer = null;
    /**
     * Kept lowercase by loadConfig, so TRUE in settings compares equal to "true"; when it is
     * "true" the explicit proxy port, credentials and SSL type are not read.
     */
    protected String proxyAuto = "false";
    /**
     * -1 means no port was read; it stays -1 unless proxy_server is non-empty and proxy_auto is
     * not true.
     */
    protected int proxyPort =  - 1;
    protected String proxyUser = null;
    protected String proxyPassword = null;
    protected String proxyAuthScheme = null;
    protected String proxyAuthToken = null;
    /**
     * Keeps "auto" unless proxy_ssltype is non-null when the explicit proxy block runs.
     */
    protected String proxySslType = "auto";

    protected String firewallServer = null;
    /**
     * -1 until a non-empty firewall_server setting causes firewall_port to be read.
     */
    protected int firewallPort =  -1;
    protected String firewallUser = null;
    protected String firewallPassword = null;
    protected String firewallType = null;


    /**
     * Request cookies by name; settings named cookie:<name> land here with the prefix removed.
     */
    protected Hashtable cookies = new Hashtable();

    /**
     * Replaced only when the timeout setting is non-empty, so 60 stands otherwise.
     */
    protected int timeout = 60;



    protected String contentType = null;

    /**
     * Text body; setRequestBody never clears it, so an empty value keeps the earlier body.
     */
    protected String requestBody = null;

    protected String ifModifiedSince = null;


    /**
     * Lowercase verb set by each verb method before sendRequest; execute sends with whatever value
     * is already here.
     */
    protected String method = null;
    protected String extraData = null;
    protected byte[] bodyBytes = null;
    /**
     * True unless followredirects holds a non-empty value that ValueParser reads as false.
     */
    protected boolean followRedirects = true;

    /**
     * Set by the subclass through setResponseHeaders and setResponseCookies; reset leaves them
     * alone.
     */
    protected Hashtable responseHeaders = new Hashtable();
    protected Hashtable responseCookies = new Hashtable();

    protected byte[] recordBytes = new byte[0];
    protected byte[] responseBody = new byte[0];


    /**
     * Form fields that getPayload encodes only when requestBody is null or empty.
     */
    protected Hashtable formParams = new Hashtable();

    protected String tempFile = null;
    protected byte[] payloadBytes = null;

    /**
     * Only ever "1.0" or "1.1", because setHttpVersion rejects other values.
     */
    protected String httpVersion = "1.1";



    /**
     * Defaults to "URL" and is put back to it when the enctype setting is null or empty.
     */
    protected String encType = "URL";


    protected String recordToFile = null;
    protected boolean cacheEnabled = true;

    /**
     * Replaced only by a non-empty charset setting.
     */
    protected String charset = "utf-8";
    protected String referer = null;

    protected String sessionId = "";
    protected String sessionToken = "";

    protected String soapAction = null;


    protected EncodingMarker listener = null;

    protected String logFile = null;
    /**
     * Default 1; loadConfig changes it, logFile and connectionId only when the verbosity setting
     * is non-empty.
     */
    protected int verbosity = 1;
    /** Adds hex dumps of the request and response bytes to the log at any verbosity; off unless set. */
    protected boolean caseSensitive = false;
    protected String connectionId = null;

    protected String clientCertAlias = null;
 
    protected boolean useManagedSecurityApi = false;






    /**
     * Leaves settings null and loads nothing, so callers must fill the fields through the setters.
     */
    public AbstractHttpRequest() 
    {
    }

    public AbstractHttpRequest(TokenStore settings) throws FunctionException 
    {
        this.settings = settings;

        loadConfig(settings);
    }

    public AbstractHttpRequest(String url, TokenStore settings) throws FunctionException 
    {
        this.settings = settings;

        loadConfig(settings);

        this.url = url;
    }

    /**
     * Joins the entries as name=value separated by &; only values go through StringUtil.urlEncode,
     * and the order follows Hashtable enumeration, not insertion. Example: {q: "a b"} gives "q="
     * followed by the encoded "a b".
     */
    protected String toQueryString(Hashtable formParams) 
    {
        StringBuffer sb = new StringBuffer();

        Enumeration e = formParams.keys();
        while (e.hasMoreElements()) 
        {
            String name = (String)e.nextElement();
            if (sb.length() > 0) sb.append("&");
            sb.append(name);
            sb.append("=");
            sb.append(StringUtil.urlEncode((String)formParams.get(name)));
        }
        return sb.toString();
    }


    /**
     * Reads settings into fields in a fixed order; the url check runs before anything else is
     * read, so a bad scheme leaves every other field at its prior value.
     */
    protected void loadConfig(TokenStore settings) throws FunctionException 
    {
        this.settings = settings;
        url = settings.getStringValue("url");

        if (url != null &&  !url.toLowerCase().startsWith("http://") && 
            !url.toLowerCase().startsWith("https://")) 
            throw ErrorFactory.create("HttpException", "The url must begin with http:// or https://");

        user = settings.getStringValue("user");
        password = settings.getStringValue("password");

        authScheme = settings.getStringValue("authscheme");


        kerberosSpn = settings.getStringValue("kerberosspn");
        kerberosRealm = settings.getStringValue("kerberosrealm");
        kerberosKdc = settings.getStringValue("kerberoskdc");


        // settings named cookie:<name>
        String[] names = this.settings.getPrimary().findNames("cookie:*");
        if (names != null) 
        {
            for (int i = 0; i < names.length; i++) 
            {
                String key = names[i];
                // substring(7) drops the seven characters of "cookie:", so a setting named
                // cookie:sid becomes the cookie sid.
                cookies.put(key.substring(7) , this.settings.getStringValue(key));
            }
        }

        // The integer value of internalconfig decides whether to read; the array size comes from
        // the primary store's entry count.
        if (settings.getIntValue("internalconfig") > 0) 
        {
            int count = settings.getPrimary().getCount("internalconfig");
            internalConfigs = new String[count];
            for (int i = 0; i < count; i++) 
            {
                internalConfigs[i] = settings.getFormatted("internalconfig", i);
            }
        }

        recordToFile = settings.getStringValue("recordtofile");

        if (settings.getIntValue("header:name") > 0) 
        {
            int count = settings.getPrimary().getCount("header:name");
            int vCount = settings.getIntValue("header:value");

            // Every header name needs a value: a name count that differs from the header:value
            // integer throws before any header is stored.
            if (count != vCount) 
                throw new WrappedException2("Mismatch between header:name and header:value parameters");

            headerNames = new String[count];
            headerValues = new String[vCount];
            for (int i = 0; i < count; i++) 
            {
                String name = settings.getFormatted("header:name", i);
                String value = settings.getFormatted("header:value", i);
                headerNames[i] = name;
                headerValues[i] = value;

                // If a name repeats, both pairs stay in the arrays but the table keeps only the
                // later value.
                headers.put(name, value);
            }
        }

        if ( ! StringUtil.isNullOrEmpty(settings.getStringValue("timeout"))) 
        {
            timeout = StringUtil.getIntParam(settings, "timeout", "http");
        }

        proxyServer = settings.getStringValue("proxy_server");
        proxyAuto = settings.getStringValue("proxy_auto");
        // Null or empty means false; anything else is lowercased for the equals test below.
        if (StringUtil.isNullOrEmpty(proxyAuto)) 
            proxyAuto = "false";
        else 
            proxyAuto = proxyAuto.toLowerCase();

        // Explicit proxy details are read only for a named proxy without auto mode; otherwise the
        // port stays -1 and the proxy user, password, token and scheme keep their earlier values.
        if (! StringUtil.isNullOrEmpty(proxyServer) && !proxyAuto.equals("true")) 
        {
            proxyPort = StringUtil.getIntParam(settings, "proxy_port", "http");
            proxyUser = settings.getStringValue("proxy_user");
            proxyPassword = settings.getStringValue("proxy_password");
            proxyAuthToken = settings.getStringValue("proxy_authtoken");
            proxyAuthScheme = settings.getStringValue("proxy_authscheme");

            String p = settings.getStringValue("proxy_ssltype");
            if (p != null) 
            {
                proxySslType = p;
            }
        }

        // This local hides the field of the same name; setFirewallServer is what stores it, even
        // when it is null.
        String firewallServer = settings.getStringValue("firewall_server");
        setFirewallServer(firewallServer);
        if ( ! StringUtil.isNullOrEmpty(firewallServer)) 
        {
            setFirewallPort(StringUtil.getIntParam(settings, "firewall_port", "http"));
            setFirewallUser(settings.getStringValue("firewall_user"));
            setFirewallPassword(settings.getStringValue("firewall_password"));
            setFirewallType(settings.getStringValue("firewall_type"));
        }

        method = settings.getStringValue("method");


        if (StringUtil.isNullOrEmpty(settings.getStringValue("followredirects"))) 
            followRedirects = true;
        else 
            followRedirects = ValueParser.parseBoolean(settings.getStringValue("followredirects"));

        ifModifiedSince = settings.getStringValue("ifmodifiedsince");
        contentType = settings.getStringValue("contenttype");
        setRequestBody(settings.getStringValue("data"));


        // Null yields 1.1; any value other than 1, 1.0 or 1.1 throws.
        setHttpVersion(settings.getStringValue("httpversion"));

        encType = settings.getStringValue("enctype");
        if (StringUtil.isNullOrEmpty(encType)) 
        {
            encType = "URL";
        }

        String ref = settings.getStringValue("referer");
        if ( ! StringUtil.isNullOrEmpty(ref)) 
        {
            referer = ref;
        }

        String cs = settings.getStringValue("charset");
        if ( ! StringUtil.isNullOrEmpty(cs)) 
        {
            charset = cs;
        }

        // logfile and connectionid are ignored unless verbosity is non-empty; toInt is given 1 as
        // its default.
        if ( ! StringUtil.isNullOrEmpty(settings.getStringValue("verbosity"))) 
        {
            logFile = settings.getStringValue("logfile");
            verbosity = StringUtil.toInt(settings.getStringValue("verbosity"), 1);
            connectionId = settings.getStringValue("connectionid");
        }

        // Unlike the other keys, this one is mixed case; false is passed as the default.
        useManagedSecurityApi = 
            StringUtil.toBoolean(settings.getStringValue("UseManagedSecurityAPI"), false);
    }







    /**
     * Subclasses perform the exchange from the fields here; every verb method calls this and then
     * reads getResponseText, so it must leave the response ready for that call.
     */
    protected abstract void sendRequest() throws FunctionException;

    public void setCacheEnabled(boolean enabled) 
    {
        this.cacheEnabled = enabled;
    }

    public void setRecordToFile(String file) 
    {
        this.recordToFile = file;
    }

    public void setLogFile(String logFile) 
    {
        this.logFile = logFile;
    }

    public void setVerbosity(int verbosity) 
    {
        this.verbosity = verbosity;
    }

    @Override
    public void addFormParam(String name, String value) 
    {
        formParams.put(name, value);
    }


    @Override
    public void setListener(EncodingMarker listener) 
    {
        this.listener = listener;
    }

    @Override
    public abstract void setParameter(String name, String value) throws FunctionException;

    @Override
    public void addHeader(String name, String value) 
    {
        headers.put(name, value);
    }

    /**
     * Sets the method and then sends; method stays "get" afterwards, which execute will reuse.
     */
    @Override
    public String get() throws FunctionException 
    {
        method = "get";
        sendRequest();
        return getResponseText();
    }

    /**
     * Replaces the stored url before sending, so later calls made without a url reuse it.
     */
    @Override
    public String get(String url) throws FunctionException 
    {
        this.url = url;
        method = "get";
        sendRequest();
        return getResponseText();
    }

    @Override
    public String post() throws FunctionException 
    {
        method = "post";
        sendRequest();
        return getResponseText();
    }

    @Override
    public String post(String url) throws FunctionException 
    {
        this.url = url;
        method = "post";
        sendRequest();
        return getResponseText();
    }

    @Override
    public String put() throws FunctionException 
    {
        method = "put";
        sendRequest();
        return getResponseText();
    }

    @Override
    public String put(String url) throws FunctionException 
    {
        this.url = url;
        method = "put";
        sendRequest();
        return getResponseText();
    }

    /**
     * Same pattern as the other verbs with "patch", though it is not marked as an interface
     * override.
     */
    public String patch() throws FunctionException 
    {
        method = "patch";
        sendRequest();
        return getResponseText();
    }

    public String patch(String url) throws FunctionException 
    {
        this.url = url;
        method = "patch";
        sendRequest();
        return getResponseText();
    }

    @Override
    public String delete() throws FunctionException 
    {
        method = "delete";
        sendRequest();
        return getResponseText();
    }

    @Override
    public String delete(String url) throws FunctionException 
    {
        this.url = url;
        method = "delete";
        sendRequest();
        return getResponseText();
    }

    @Override
    public String head() throws FunctionException 
    {
        method = "head";
        sendRequest();
        return getResponseText();
    }

    @Override
    public String head(String url) throws FunctionException 
    {
        this.url = url;
        method = "head";
        sendRequest();
        return getResponseText();
    }

    /**
     * Passes the value "upload" to sendRequest in the same way as the verbs.
     */
    public String upload() throws FunctionException 
    {
        method = "upload";
        sendRequest();
        return getResponseText();
    }


    /**
     * Sends with the current method and url left as they are; method is null if neither the
     * settings nor an earlier verb call set it.
     */
    public String execute() throws FunctionException 
    {
        sendRequest();
        return getResponseText();
    }


    @Override
    public String upload(String url) throws FunctionException 
    {
        this.url = url;

        method = "upload";
        sendRequest();
        return getResponseText();
    }

    /**
     * Clears the per-request headers (including those loaded from settings), the header arrays,
     * cookies, body and form fields; url, method, credentials, proxy, firewall and response data
     * stay.
     */
    @Override
    public void reset() 
    {
        headers = new Hashtable();
        headerNames = null;
        headerValues = null;
        cookies = new Hashtable();
        requestBody = null;

        formParams = new Hashtable();
    }


    @Override
    public abstract String getStatusLine();





    @Override
    public abstract String getReasonPhrase();

    @Override
    public abstract int getStatusCode();





    @Override
    public abstract String getResponseMessage();

    @Override
    public abstract String getResponseText();

    @Override
    public abstract byte[] getResponseBytes();



    @Override
    public abstract ByteArrayInputStream getResponseStream() throws FunctionException;

    @Override
    public Hashtable getResponseHeaders() 
    {
        return responseHeaders;
    }

    public void setResponseHeaders(Hashtable headers) 
    {
        this.responseHeaders = headers;
    }

    public void setResponseCookies(Hashtable cookies) 
    {
        this.responseCookies = cookies;
    }

    @Override
    public Hashtable getResponseCookies() 
    {
        return responseCookies;
    }

    @Override
    public String getSessionId() 
    {
        return sessionId;
    }

    public void setSessionId(String sessionId) 
    {
        this.sessionId = sessionId;
    }

    @Override
    public String getSessionToken() 
    {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) 
    {
        this.sessionToken = sessionToken;
    }


    @Override
    public String getHttpVersion() 
    {
        return httpVersion;
    }

    @Override
    public void setHttpVersion(String version) throws FunctionException
    {
        // Example: "1" and "1.0" both store "1.0"; "2" throws WrappedException2.
        if (version == null)
            httpVersion = "1.1";
        else if (version.equals("1.0") || version.equals("1"))
            httpVersion = "1.0";
        else if (version.equals("1.1"))
            httpVersion = "1.1";
        else
            throw new WrappedException2("Unknown HTTP Protocol version: " + version);
    }

    @Override
    public String getUrl() 
    {
        return url;
    }

    @Override
    public void setUrl(String value) 
    {
        this.url = value;
    }

    /**
     * Stores the caller's table itself, so later addHeader calls change that same table.
     */
    @Override
    public void setHeaders(Hashtable value)
    {
        this.headers = value;
    }

    @Override
    public Hashtable getHeaders() 
    {
        return this.headers;
    }

    @Override
    public String getUser() 
    {
        return this.user;
    }

    @Override
    public void setUser(String value) 
    {
        this.user = value;
    }

    @Override
    public String getPassword() 
    {
        return this.password;
    }

    @Override
    public void setPassword(String value) 
    {
        this.password = value;
    }

    @Override
    public String getAuthScheme() 
    {
        return this.authScheme;
    }

    @Override
    public void setAuthScheme(String value) 
    {
        this.authScheme = value;
    }


    public String getKerberosSpn()
    {
        return kerberosSpn;
    }

    public void setKerberosSpn(String value)
    {
        kerberosSpn = value;
    }



    @Override
    public String getProxyServer() 
    {
        return this.proxyServer;
    }

    @Override
    public void setProxyServer(String value)
    {
        this.proxyServer = value;
    }

    public String getProxyAuto() 
    {
        return this.proxyAuto;
    }

    public void setProxyAuto(String value)
    {
        this.proxyAuto = value;
    }

    @Override
    public void setProxyPort(int value) 
    {
        this.proxyPort = value;
    }

    @Override
    public int getProxyPort() 
    {
        return this.proxyPort;
    }

    @Override
    public void setProxyUser(String value)
    {
        this.proxyUser = value;
    }

    @Override
    public String getProxyUser() 
    {
        return this.proxyUser;
    }

    @Override
    public void setProxyPassword(String value)
    {
        this.proxyPassword = value;
    }

    @Override
    public String getProxyPassword() 
    {
        return this.proxyPassword;
    }

    @Override
    public void setProxyAuthScheme(String value)
    {
        this.proxyAuthScheme = value;
    }

    @Override
    public String getProxyAuthScheme() 
    {
        return this.proxyAuthScheme;
    }

    @Override
    public void setProxyAuthToken(String value)
    {
        this.proxyAuthToken = value;
    }

    @Override
    public String getProxyAuthToken() 
    {
        return this.proxyAuthToken;
    }

    @Override
    public void setProxySslType(String value)
    {
        this.proxySslType = value;
    }

    @Override
    public String getProxySslType() 
    {
        return this.proxySslType;
    }

    @Override
    public void setFirewallServer(String value)
    {
        this.firewallServer = value;
    }

    @Override
    public String getFirewallServer() 
    {
        return this.firewallServer;
    }

    @Override
    public void setFirewallPort(int value) 
    {
        this.firewallPort = value;
    }

    @Override
    public int getFirewallPort() 
    {
        return this.firewallPort;
    }

    @Override
    public void setFirewallUser(String value)
    {
        this.firewallUser = value;
    }

    @Override
    public String getFirewallUser() 
    {
        return this.firewallUser;
    }

    @Override
    public void setFirewallPassword(String value)
    {
        this.firewallPassword = value;
    }

    @Override
    public String getFirewallPassword() 
    {
        return this.firewallPassword;
    }

    @Override
    public String getFirewallType()
    {
        return firewallType;
    }

    @Override
    public void setFirewallType(String value)
    {
        firewallType = value;
    }

    public String getSoapAction() 
    {
        return this.soapAction;
    }

    public void setSoapAction(String value) 
    {
        this.soapAction = value;
    }

    @Override
    public Hashtable getCookies() 
    {
        return this.cookies;
    }

    @Override
    public void setCookies(Hashtable value)
    {
        // Stores the caller's table itself; addCookie then adds to it.
        this.cookies = value;
    }

    @Override
    public void addCookie(String name, String value) 
    {
        this.cookies.put(name, value);
    }

    @Override
    public int getTimeout() 
    {
        return this.timeout;
    }

    @Override
    public void setTimeout(int value) 
    {
        this.timeout = value;
    }

    @Override
    public String getContentType() 
    {
        return this.contentType;
    }

    public void setContentType(String value) 
    {
        this.contentType = value;
    }

    @Override
    public String getRequestBody() 
    {
        return requestBody;
    }

    @Override
    public void setPostData(String data) throws FunctionException 
    {
        setRequestBody(data);
    }

    /**
     * A non-empty body always wins; form fields are encoded only when the body is null or empty,
     * and with no form fields the null or empty body is returned as it is.
     */
    @Override
    public String getPayload() 
    {
        if ((requestBody == null) || requestBody.equals("")) 
        {
            if (formParams.size() > 0) 
            {
                return toQueryString(formParams);
            }
        }

        return requestBody;
    }

    @Override
    public void setRequestBody(String body) throws FunctionException 
    {
        if (StringUtil.isNullOrEmpty(body)) 
        {
        }
        else if (body.startsWith("file://")) 
        {
            try
            {
                requestBody = StringUtil.readFile(body.substring("file://".length()));
            }
            catch (java.io.IOException e)
            {
                throw new FunctionException("ReadFile", StringUtil.describe(e));
            }
        }
        else 
        {
            this.requestBody = body;
        }
    }

    @Override
    public void setIfModifiedSince(String value) 
    {
        this.ifModifiedSince = value;
    }

    @Override
    public String getIfModifiedSince() 
    {
        return this.ifModifiedSince;
    }

    @Override
    public boolean isFollowRedirects() 
    {
        return this.followRedirects;
    }

    @Override
    public void setFollowRedirects(boolean value) 
    {
        this.followRedirects = value;
    }

    @Override
    public String getReferer() 
    {
        return referer;
    }

    @Override
    public void setReferer(String value) 
    {
        this.referer = value;
    }


    public String getCharset() 
    {
        return this.charset;
    }




    public void setCharset(String value) 
    {
        this.charset = value;
    }

    public void setClientCertAlias(String value)
    {
        this.clientCertAlias = value;
    }

}
