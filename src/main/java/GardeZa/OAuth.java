/*
 * Obtains an OAuth access token over HTTP for several client profiles and grant types, and returns
 * it as a Bearer authorization value. getAuthorization picks a flow from clientProfile and
 * grantType: some open a browser and wait for handleRedirect to capture the redirect on a local
 * listener, one polls a device-code endpoint, one signs a JWT assertion, and others post password
 * or client-credential grants; most finish in postTokenRequest, which parses the JSON reply into
 * responseParams and the token fields. authCode, accessToken, refreshToken, responseParams and the
 * cancelled flag carry state between these steps, so a first call may only prepare a code or URL
 * and throw, and a later call completes the exchange. Settings are read and written through
 * getOrSetProperty, and transport events are forwarded to an optional RemotingChannel owner.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class OAuth extends AbstractRequest {

  /**
   * Set only when the owner passed to the constructor is a RemotingChannel; while it is null,
   * every fire* event and every sendResponse or sendMetadata call is dropped.
   */
  private RemotingChannel channel = null;
  private String accessToken;
  private String authCode;
  private String scope;
  private String authorizationUrl;
  /**
   * When true, the authorization flows rebuild authorizationUrl from the current settings. Setting
   * AuthorizationURL to a non-empty value clears it, so that URL is used once, and each flow then
   * sets it back to true.
   */
  private boolean rebuildAuthUrl = true;
  private String clientId;
  /**
   * Selects the branch taken in getAuthorization, using the at* constants below.
   */
  private int clientProfile = atWebServer;
  private String clientSecret;
  /**
   * Holds request parameters, flagged by isRequestParam and appended to the authorization URL,
   * alongside parameters parsed from server replies. postTokenRequest empties the whole list
   * before it stores each reply.
   */
  private Vector responseParams = new Vector();
  private String refreshToken;
  private String redirectUri;
  private String serverAuthUrl;
  private String serverTokenUrl;
  private HttpRequestSniffer sniffer = null;
  private BatchedUpdate batch = null;
  /**
   * When false, the local listener is shut down after each browser redirect is captured.
   */
  private boolean reUseWebServer = true;
  private int webServerPort = 0;
  private String webServerHost = "localhost";
  private JsonReader jsonReader;
  private int tokenTypeCode = cotBearer;
  private String successResponse;
  private String failedResponse;
  /**
   * Seconds between device-token polls; the device-code reply's "interval" member overrides it.
   */
  private int pollInterval = 5;
  /**
   * Remaining seconds of device polling. setExpiresIn overwrites it from any "expires_in" value,
   * including one in a token reply, and pollDeviceToken subtracts pollInterval on each attempt.
   */
  private int pollTimeout = 1000;
  /**
   * Seconds to wait for the browser redirect; zero means wait with no deadline. browserDeadline
   * holds the matching wall-clock limit in milliseconds.
   */
  private int browserTimeout = 0;
  private long browserDeadline = 0;
  /**
   * Set by close and checked by the polling and redirect-wait loops so that they stop;
   * getAuthorization clears it at the start of each call.
   */
  private boolean cancelled = false;
  /**
   * Consulted only when clientProfile is atWebServer or atNoBrowserLaunch. getOrSetProperty resets
   * any value outside qaDefault..qaClientCredentials to qaDefault.
   */
  private int grantType = qaDefault;
  private String tokenInfoUrl = "";
  /**
   * Parallel lists filled by validateToken: entry i of tokenInfoNames names entry i of
   * tokenInfoValues.
   */
  private Vector tokenInfoNames = new Vector();
  private Vector tokenInfoValues = new Vector();
  private boolean webServerUseSsl = false;
  private int sslStoreType = cstFile;
  private String sslStore = "";
  private String sslStorePassword = "";
  private String sslCertSubject = "*";
  private String jwtAssertion;
  private int jwtStoreType = cstFile;
  private String jwtStore = "";
  private String jwtStorePassword = "";
  private String jwtCertSubject = "*";
  private String jwtSubject = "";
  private String jwtIssuer = "";
  private String jwtAudience = "";
  private String jwtSignatureAlg = "";
  private int jwtValidityTime = 3600;
  private String jwtJsonKey = "";
  /**
   * Parallel lists of extra form fields appended to token requests. Names are appended as given
   * and values are encoded; FormVarCount sizes both lists together so that indexes stay paired.
   */
  private StringList formVarNames = new StringList();
  private StringList formVarValues = new StringList();
  private String office365Capability = "";
  private String office365ApiVersion = "";
  private String office365Endpoint = "";

    /**
     * Client profiles that select the branch taken in getAuthorization.
     */
    private static final int atWebServer = 0;
    private static final int atWeb = 1;
    private static final int atDevice = 2;
    // like atWebServer, but the browser is not launched by this class
    private static final int atNoBrowserLaunch = 3;
    private static final int atBrowser = 4;
    private static final int atJwt = 5;
    /**
     * Token type codes; getAuthorization accepts only cotBearer.
     */
    private static final int cotBearer = 0;
    private static final int cotMac = 1;
    /**
     * Grant types chosen within the atWebServer and atNoBrowserLaunch profiles.
     */
    private static final int qaDefault = 0;
    private static final int qaBrowser = 1;
    private static final int qaPassword = 2;
    private static final int qaClientCredentials = 3;

    /**
     * Certificate store types; setJwtJsonKey switches the JWT store to cstPem when the key JSON
     * carries a private key.
     */
    private static final int cstFile = 0;
    private static final int cstPem = 7;
    /**
     * Converts the second-based browserTimeout to the millisecond clock used for browserDeadline.
     */
    private static final int msPerSecond = 1000;

  public OAuth(Object owner, Object config) {
    super(owner, config);
    // Only a RemotingChannel owner receives forwarded events and can adjust the URL, the browser
    // command and the redirect response.
    if (owner instanceof RemotingChannel) {
      channel = (RemotingChannel)owner;
    }
    // The sniffer is the local listener that receives the browser redirect, batch queues redirects
    // that arrive on other threads, and jsonReader is reused for every reply parsed here.
    sniffer = new HttpRequestSniffer(this, config);
    batch = new BatchedUpdate(this, config);
    jsonReader = new JsonReader(this, config);
    successResponse = "<html><body><h3 style='color:green;margin:30px'>OAuth Get Authorization Successful!</h3></body></html>";
    failedResponse = "<html><body><h3 style='color:red;margin:30px'>OAuth Get Authorization Failed!</h3></body></html>";
    setFollowRedirects(1);
    // Called last so the defaults are in place, including the token-info URL and RS256 as the JWT
    // algorithm.
    resetState();
  }

  public String getAccessToken() { return accessToken; }
  public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
  public String getAuthCode() { return authCode; }
  public void setAuthCode(String authCode) { this.authCode = authCode; }
  public String getScope() { return scope; }
  public void setScope(String scope) { this.scope = scope; }
  public String getClientId() { return clientId; }
  public void setClientId(String clientId) { this.clientId = clientId; }
  public int getClientProfile() { return clientProfile; }
  public void setClientProfile(int clientProfile) { this.clientProfile = clientProfile; }
  public String getClientSecret() { return clientSecret; }
  public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
  public Vector getResponseParams() { return responseParams; }
  public String getRefreshToken() { return refreshToken; }
  public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
  public String getRedirectUri() { return redirectUri; }
  public void setRedirectUri(String redirectUri) { this.redirectUri = redirectUri; }
  public String getServerAuthUrl() { return serverAuthUrl; }
  public void setServerAuthUrl(String serverAuthUrl) { this.serverAuthUrl = serverAuthUrl; }
  public String getServerTokenUrl() { return serverTokenUrl; }
  public void setServerTokenUrl(String serverTokenUrl) { this.serverTokenUrl = serverTokenUrl; }
  /**
   * Matching ignores case; any value other than bearer or mac leaves the current code unchanged.
   */
  public void setTokenType(String value) { String tt = value.toLowerCase(); if (tt.equals("bearer")) tokenTypeCode = cotBearer; else if (tt.equals("mac")) tokenTypeCode = cotMac; }
  /**
   * Maps the code back to its canonical spelling, so cotMac gives "MAC".
   */
  public String getTokenType() { switch (tokenTypeCode) { case cotBearer: return "Bearer"; case cotMac: return "MAC"; default: return "Unknown"; } }
  /**
   * Null or empty input keeps the previous value; otherwise the parsed seconds become the
   * device-polling budget.
   */
  private void setExpiresIn(String value) { if (!isEmpty(value)) pollTimeout = StringUtil.toInt(value, 0); }

  public String getJwtJsonKey() { return jwtJsonKey; }
  /**
   * Accepts either a path to a key file or the JSON text itself: if a file of that name exists,
   * its bytes replace the text before parsing. A non-empty private_key member becomes a PEM JWT
   * store with an empty password and subject "*", and a non-empty client_email becomes the issuer.
   * Any read or parse failure is swallowed and leaves those fields unchanged, while jwtJsonKey
   * still keeps the raw value.
   */
  public void setJwtJsonKey(String jwtJsonKey) {
    this.jwtJsonKey = jwtJsonKey;
    String key = jwtJsonKey;
    FileInputStream is = null;
    try {
      File f = new File(key);
      if (f.exists()) {
        is = new FileInputStream(f);
        byte[] fileData = new byte[is.available()];
        is.read(fileData, 0, fileData.length);
        key = StringUtil4.bytesToString(fileData);
      }
      // A separate reader, so that parsing the key leaves jsonReader's state alone.
      JsonReader jr = new JsonReader(null, new Object());
      jr.setBuildDom(true);
      jr.setPreserveText(true);
      jr.parse(key);

      String jwtKey = readJsonOrEmpty(jr, "/json/private_key");
      if (jwtKey.length() > 0) {
        this.jwtStore = jwtKey;
        this.jwtStoreType = cstPem;
        this.jwtStorePassword = "";
        this.jwtCertSubject = "*";
      }
      String jwtIssuerValue = readJsonOrEmpty(jr, "/json/client_email");
      if (jwtIssuerValue.length() > 0) {
        this.jwtIssuer = jwtIssuerValue;
      }
    } catch (Exception ignore) {
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignore) {
        }
        is = null;
      }
    }
  }

    /**
     * Returns every per-authorization field to its default. The client id and secret, server URLs,
     * profile, poll interval, web-server and SSL settings and response pages are not touched, so
     * reset keeps them.
     */
    private void resetState() {
        accessToken = "";
        authCode = "";
        scope = "";
        authorizationUrl = "";
        rebuildAuthUrl = true;
        responseParams.clear();
        refreshToken = "";
        redirectUri = "";
        cancelled = false;
        browserTimeout = 0;
        browserDeadline = 0;
        tokenInfoNames.clear();
        tokenInfoValues.clear();
        tokenInfoUrl = "https://www.googleapis.com/oauth2/v1/tokeninfo";
        jwtStore = "";
        jwtStoreType = cstFile;
        jwtStorePassword = "";
        jwtCertSubject = "*";
        jwtSubject = "";
        jwtIssuer = "";
        jwtAudience = "";
        jwtValidityTime = 3600;
        jwtSignatureAlg = "RS256";
        jwtAssertion = "";
        formVarNames.clear();
        formVarValues.clear();
        office365Capability = "";
        office365ApiVersion = "";
        office365Endpoint = "";
        grantType = qaDefault;
    }

    /**
     * True only when grantType equals x and the profile is one of the two that honour grant types;
     * qaBrowser under atDevice, for example, gives false.
     */
    private boolean isGrantTypeMatch(int x) {
        if (x != grantType) return false;
        if (clientProfile != atWebServer && clientProfile != atNoBrowserLaunch) return false;
        return true;
    }

  private static boolean isEmpty(String s) { return s == null || s.length() <= 0; }

    /**
     * Unlike equalsIgnoreCase, two empty or null strings never match here. pollDeviceToken relies
     * on this to end its loop once the "error" member is absent.
     */
    private static boolean equalsNoCase(String s1, String s2) {
        if (isEmpty(s1) || isEmpty(s2)) return false;
        return s1.equalsIgnoreCase(s2);
    }

    /**
     * Returns "" when no response entry has that lowercase name, so callers test the result with
     * isEmpty rather than against null.
     */
    private String getResponseValue(String name) {
        int i = findParamIndex(name, false);
        if (i < 0) return "";
        return ((OAuthParam)responseParams.get(i)).getValue();
    }

    /**
     * Only the search key is lowercased, so a stored name matches only if it is already lowercase.
     * The flag keeps request and response entries of the same name apart.
     */
    private int findParamIndex(String paramName, boolean isRequestParam) {
        paramName = paramName.toLowerCase();
        for (int i = 0; i < responseParams.size(); i++) {
            OAuthParam p = (OAuthParam)responseParams.get(i);
            if ((p.isRequestParam() == isRequestParam) && p.getName().equals(paramName)) return i;
        }
        return -1;
    }

    /**
     * Adds a default only when the caller has not set that request parameter and the value is
     * non-empty, so an empty redirectUri or scope is left out of the URL.
     */
    private void addParamIfAbsent(String name, String value) {
        if (findParamIndex(name, true) < 0 && !isEmpty(value))
            responseParams.add(new OAuthParam(name, value));
    }

    /**
     * Picks the launcher from os.name: a name containing "win" gives "cmd.exe /C start", one
     * containing "mac" gives "open", and anything else gives "xdg-open".
     */
    private static String getBrowserCommand() {
        String osName = "win";
        if ((System.getProperty("os.name").toLowerCase()).indexOf(osName) >= 0) return "cmd.exe /C start";
        else if ((System.getProperty("os.name").toLowerCase()).indexOf("mac") >= 0) return "open";
        else return "xdg-open";
    }

    /**
     * Runs the launcher with the URL on a single command line; an IOException from exec is wrapped
     * in an ApiException.
     */
    private static void openBrowser(String command, String url)
        throws ApiException
    {
        String osName = "win";
        String cmdLine;
        try {
            // cmd treats & as a command separator, so on Windows each & is escaped with ^ to keep
            // the whole query string in one argument.
            if ((System.getProperty("os.name").toLowerCase()).indexOf(osName) >= 0)
                url = url.replaceAll("&", "^&");
            cmdLine = command + " " + url;
            Runtime.getRuntime().exec(cmdLine);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    /**
     * StringTokenizer drops empty tokens, so "a==b" split on "=" yields two pieces and "code="
     * yields one.
     */
    private void parseParams(String s, String d, StringList p) {
        StringTokenizer tokens = new StringTokenizer(s, d, false);
        while (tokens.hasMoreTokens())
            p.add(tokens.nextToken());
    }

    /**
     * Keeps calling doEvents until the stop time passes or close sets cancelled, so events keep
     * flowing instead of the thread sleeping.
     */
    private void waitPolling(int seconds) {
        DateTime2 stopTime = new DateTime2();
        stopTime = stopTime.addSeconds(seconds);

        while (!cancelled && stopTime.compareTo2(DateTime2.now()) > 0)
            doEvents();
    }

    /**
     * Posts client_id and an optional scope to serverAuthUrl. The returned device_code is kept in
     * authCode for pollDeviceToken, and expires_in and interval set the polling budget and step.
     */
    private void requestDeviceCode() throws ApiException {
        if (isEmpty(clientId)) throw new ApiException(803, "The ClientId property must be set before calling this method.");
        if (isEmpty(serverAuthUrl)) throw new ApiException(802, "The ServerAuthURL property must be set before calling this method.");

        AbstractSequence bsRequest = new AbstractSequence();
        bsRequest.append("client_id="); bsRequest.appendEncoded(clientId);
        if (!isEmpty(scope)) {
            bsRequest.append("&scope="); bsRequest.appendEncoded(scope);
        }

        // With setOptions true, any "error" member in the reply throws 811.
        postTokenRequest(serverAuthUrl, bsRequest.getText(), true);
        authCode = getResponseValue("device_code");
        setExpiresIn(getResponseValue("expires_in"));

        String s = getResponseValue("interval");
        if (!isEmpty(s)) pollInterval = StringUtil.toInt(s, 0);
    }

    private void pollDeviceToken() throws ApiException {
        if (isEmpty(clientId)) throw new ApiException(803, "The ClientId property must be set before calling this method.");
        if (isEmpty(clientSecret)) throw new ApiException(804, "The ClientSecret property must be set before calling this method.");
        if (isEmpty(serverTokenUrl)) throw new ApiException(810, "The ServerTokenURL property must be set before calling this method.");
        if (isEmpty(authCode)) throw new ApiException(809, "No AuthorizationCode specified. Call GetAuthorizationURL first to populate AuthorizationCode automatically.");

        AbstractSequence bsRequest = new AbstractSequence();
        bsRequest.append("code="); bsRequest.appendEncoded(authCode);
        bsRequest.append("&client_id="); bsRequest.appendEncoded(clientId);
        bsRequest.append("&client_secret="); bsRequest.appendEncoded(clientSecret);
        bsRequest.append("&grant_type=http://oauth.net/grant_type/device/1.0");

        // Seeded with the pending value so that the loop runs at least once. Each reply replaces
        // it, and an absent "error" member gives "", which ends the loop.
        String error = "authorization_pending";
        // Example: pollInterval 5 and pollTimeout 1800 allow at most 360 attempts, each after a
        // 5-second wait. The loop also stops when a token arrives or close cancels.
        while (!cancelled && pollTimeout > 0 && isEmpty(accessToken) && equalsNoCase(error, "authorization_pending")) {
            waitPolling(pollInterval);
            pollTimeout -= pollInterval;
            // setOptions is false here because a pending reply must not throw; the error is read
            // on the next line instead.
            postTokenRequest(serverTokenUrl, bsRequest.getText(), false);
            error = getResponseValue("error");
        }
        // Any error left after the loop is reported as 811. This includes "authorization_pending"
        // when the budget ran out or the wait was cancelled.
        if (!isEmpty(error)) throw new ApiException(811, "Error: " + error);
    }

    /**
     * Builds the form body for a code exchange, a refresh, or (under atJwt) a JWT-bearer grant,
     * posts it to serverTokenUrl and lets postTokenRequest store the tokens. Example of a code
     * exchange body:
     * code=C&redirect_uri=R&client_id=I&client_secret=S&grant_type=authorization_code, followed by
     * &name=value for each form variable.
     */
    private void requestToken(boolean useRefreshToken) throws ApiException {
        // Under atJwt the client id, secret and code are not required, because the signed
        // assertion stands in for them.
        if (clientProfile != atJwt) {
            if (isEmpty(clientId)) throw new ApiException(803, "The ClientId property must be set before calling this method.");
            if (isEmpty(clientSecret)) throw new ApiException(804, "The ClientSecret property must be set before calling this method.");
            if (!useRefreshToken && isEmpty(authCode)) throw new ApiException(809, "No AuthorizationCode specified.");
        }
        if (isEmpty(serverTokenUrl)) throw new ApiException(810, "The ServerTokenURL property must be set before calling this method.");

        AbstractSequence bsRequest = new AbstractSequence();
        if (clientProfile == atJwt) {
            bsRequest.append("grant_type=");
            bsRequest.appendEncoded("urn:ietf:params:oauth:grant-type:jwt-bearer");
            bsRequest.append("&assertion=");
            bsRequest.appendEncoded(jwtAssertion);
        } else {
            if (useRefreshToken) {
                bsRequest.append("refresh_token=");
                bsRequest.appendEncoded(refreshToken);
            } else {
                bsRequest.append("code=");
                bsRequest.appendEncoded(authCode);
                bsRequest.append("&redirect_uri=");
                bsRequest.appendEncoded(redirectUri);
            }
            bsRequest.append("&client_id="); bsRequest.appendEncoded(clientId);
            bsRequest.append("&client_secret="); bsRequest.appendEncoded(clientSecret);
            bsRequest.append("&grant_type=" + (useRefreshToken ? "refresh_token" : "authorization_code"));
        }

        // When a service lookup will follow, the discovery resource is filled in if none was
        // given; the form variables are appended after this, so it is sent with this request.
        if (!isEmpty(office365Capability) && !isEmpty(office365ApiVersion) && isEmpty(getOffice365Resource()))
            setOffice365Resource("https://api.office.com/discovery/");

        for (int i = 0; i < formVarNames.size(); i++) {
            bsRequest.append("&"); bsRequest.append(formVarNames.get(i));
            bsRequest.append("="); bsRequest.appendEncoded(formVarValues.get(i));
        }

        postTokenRequest(serverTokenUrl, bsRequest.getText(), true);

        // Runs only after a first-time exchange returns a token. The refresh issued inside
        // resolveOffice365Endpoint passes true, so it never comes back here.
        if (!useRefreshToken && !isEmpty(accessToken) && !isEmpty(office365Capability) && !isEmpty(office365ApiVersion))
            resolveOffice365Endpoint();
    }

    /**
     * Queries the service discovery list with the new token and finds the entry whose capability
     * and serviceApiVersion match office365Capability and office365ApiVersion, ignoring case. It
     * stores that entry's serviceEndpointUri, sets its serviceResourceId as the resource form
     * variable, and refreshes the token for that resource. No match gives 812, and a non-JSON
     * reply gives 811.
     */
    private void resolveOffice365Endpoint() {
        ApiException cryptoException = null;
        // The value captured here is restored in the finally block, so the temporary bearer header
        // set below does not carry over into later requests.
        String savedAuth = getAuthorization();
        String resourceId = null;
        try {
            resetConnection();
            setAuthorization("Bearer " + StringUtil4.encode(3, accessToken));
            setUrl("https://api.office.com/discovery/v2.0/me/services");
            performAction(1);
        } catch (ApiException ce) { cryptoException = ce; } finally {
            setAuthorization(savedAuth);
        }


        String data = settings.decode(getTransferredData());
        // A transport failure is rethrown at once only if it returned no body; otherwise the body
        // is inspected first.
        if (cryptoException != null && isEmpty(data))
            throw cryptoException;
        data = data.trim();
        if (data.startsWith("{")) {
            jsonReader.reset();
            jsonReader.setBuildDom(true);
            jsonReader.setPreserveText(true);
            jsonReader.parse(data);

            String path = "/json/value";
            if (jsonReader.hasPath(path)) {
                jsonReader.setPath(path);
                int i, count = jsonReader.childCount();
                // JSON array elements are addressed from 1, so the first service is
                // /json/value/[1].
                for (i = 1; i <= count; i++) {
                    String p = path + "/[" + i + "]";
                    jsonReader.setPath(p);
                    String cap = readJsonString("capability");
                    String ver = readJsonString("serviceApiVersion");
                    if (cap.equalsIgnoreCase(office365Capability) && ver.equalsIgnoreCase(office365ApiVersion)) {
                        office365Endpoint = readJsonString("serviceEndpointUri");
                        resourceId = readJsonString("serviceResourceId");
                        break;
                    }
                }
            } if (cryptoException != null) throw cryptoException;

            if (!isEmpty(resourceId))  {
                setOffice365Resource(resourceId);
                // The refresh uses the resource now stored in the form variables and replaces the
                // token with one for the matched service.
                requestToken(true);
            } else throw new ApiException(812, "An Office 365 service matching the specified capability and API version could not be found.");
        } else {
            throw new ApiException(811, "Unexpected response: " + data);
        }
    }

    /**
     * Reads a child of the current node, then steps back with ".." so the reader stays on the same
     * array element for the next read; a missing child gives "".
     */
    private String readJsonString(String path) {
        String result = "";
        if (jsonReader.hasPath(path)) {
            jsonReader.setPath(path);
            result = jsonReader.getValue();
            jsonReader.setPath("..");
        }
        return result;
    }

    /**
     * Sends the form body, then parses the JSON reply: each top-level member becomes a response
     * entry, and access_token, refresh_token, token_type and expires_in are copied into fields. A
     * non-JSON reply always throws 811. With setOptions true, a transport failure or an "error"
     * member is raised after parsing; with false, both are left for the caller, which then reads
     * "error" from responseParams.
     */
    private void postTokenRequest(String url, String body, boolean setOptions) throws ApiException {
        ApiException cryptoException = null;
        try {
            setPostData(StringUtil4.stringToBytes(body));
            setContentType("application/x-www-form-urlencoded");
            setUrl(url);
            performAction(2);
        } catch (ApiException ce) { cryptoException = ce; }

        String data = settings.decode(getTransferredData());
        if (cryptoException != null && isEmpty(data))
            throw cryptoException;

        // Clearing here also drops request parameters, so values set through setResponseParam must
        // be set again before the next authorization URL is built.
        responseParams.clear();
        data = data.trim();
        if (data.startsWith("{")) {
            jsonReader.reset();
            jsonReader.setBuildDom(true);
            jsonReader.setPreserveText(true);
            jsonReader.parse(data);
            jsonReader.setPath("/");
            for (JsonPathNode node = jsonReader.currentNode.getFirstChild(); node != null; node = node.getNext())
                responseParams.add(new OAuthParam(node.getName(), node.getText(), false));

            int i;
            for (i = 0; i < responseParams.size(); i++) {
                OAuthParam p = (OAuthParam)responseParams.get(i);
                if (!p.isRequestParam()) {
                    // Names are compared ignoring case here, unlike in getResponseValue lookups.
                    String s = p.getName().toLowerCase();
                    if (s.equals("access_token")) {
                        setAccessToken(p.getValue());
                    } else if (s.equals("refresh_token")) {
                        setRefreshToken(p.getValue());
                    } else if (s.equals("token_type")) {
                        setTokenType(p.getValue());
                    } else if (s.equals("expires_in")) {
                        setExpiresIn(p.getValue());
                    }
                }
            }
            if (cryptoException != null && setOptions) throw cryptoException;
            if (setOptions) {
                String s = getResponseValue("error");
                if (!isEmpty(s)) throw new ApiException(811, "Error: " + s);
            }
        } else {
            throw new ApiException(811, "Unexpected response: " + data);
        }
    }

    private void runWebServerFlow() throws ApiException {
        if (!isEmpty(accessToken)) return;
        if (isEmpty(authCode)) {
            if (isEmpty(redirectUri)) {
                if (!sniffer.isListening())
                    startWebServer();
                redirectUri = (webServerUseSsl ? "https://" : "http://") + webServerHost + ":" + sniffer.getPort();
            }
            // A URL supplied through AuthorizationURL is used for this attempt only; the next call
            // rebuilds it.
            if (rebuildAuthUrl)
                authorizationUrl = buildAuthorizationUrl();
            rebuildAuthUrl = true;

            // Single-element arrays let the channel's sendMetadata replace the URL and the launch
            // command; an empty command means no browser is started.
            String[] listeners = {getBrowserCommand()};
            if (clientProfile == atNoBrowserLaunch) listeners[0] = "";
            String[] p = {authorizationUrl};
            sendMetadata(p, listeners);
            authorizationUrl = p[0];
            if (!isEmpty(listeners[0])) openBrowser(listeners[0], authorizationUrl);

            // Without a listener no redirect can arrive, so the missing code is reported at once.
            if (!sniffer.isListening()) {
                throw new ApiException(809, "The AuthorizationCode property must be set before calling this method.");
            } sniffer.setSniffing(true);
            if (browserTimeout > 0)
                browserDeadline = System.currentTimeMillis() + browserTimeout * msPerSecond;
            while (sniffer.isSniffing() && !cancelled) {
                doEvents();
                sniffer.doEvents();
                // Cancelling ends the wait without a code, so the requestToken call below then
                // fails with 809.
                if (cancelled) sniffer.setSniffing(false);
                if (browserTimeout > 0 && System.currentTimeMillis() > browserDeadline) {
                    sniffer.setSniffing(false);
                    stopWebServer();
                    throw new ApiException(201, "Timeout.");
                }
            } if (!reUseWebServer)
                stopWebServer();
        }
        // Reached with a code taken from the redirect or set earlier by the caller.
        requestToken(false);
    }

    /**
     * The atWeb profile uses no listener. Without a code, this prepares authorizationUrl (readable
     * through AuthorizationURL) and throws 809, so the caller sends the user there, sets the code
     * and calls again to exchange it.
     */
    private void resolveAuthCode() {
        if (!isEmpty(accessToken)) return;
        if (isEmpty(authCode)) {
            if (rebuildAuthUrl)
                authorizationUrl = buildAuthorizationUrl();
            rebuildAuthUrl = true;
            throw new ApiException(809, "The AuthorizationCode property must be set before calling this method.");
        }
        requestToken(false);
    }

    /**
     * Builds header.payload from two JSON objects, each passed through StringUtil4.encode mode 14,
     * signs that text, appends the signature encoded the same way, and exchanges the assertion
     * through requestToken. Empty claims are left out. iat is the current time in seconds and exp
     * adds jwtValidityTime, so iat 1000 with the default 3600 gives exp 4600.
     */
    private void buildJwt() {
        if (!isEmpty(accessToken)) return;
        jwtAssertion = "";

        StringBuffer header = new StringBuffer();
        openJsonObject(header);
        appendJsonField("typ", "JWT", header);
        appendJsonField("alg", jwtSignatureAlg, header);
        closeJsonObject(header);
        jwtAssertion = StringUtil4.encode(14, header.toString());

        long now = DateTime2.now().getTimeMillis()/1000;
        StringBuffer body = new StringBuffer();
        openJsonObject(body);
        appendJsonField("iss", jwtIssuer, body);
        appendJsonField("scope", scope, body);
        appendJsonField("aud", jwtAudience, body);
        appendJsonField("iat", new Long(now), body);
        appendJsonField("exp", new Long(now + jwtValidityTime), body);
        appendJsonField("sub", jwtSubject, body);
        closeJsonObject(body);
        jwtAssertion += "." + StringUtil4.encode(14, body.toString());

        // Only RS256 is accepted; any other algorithm, or an empty one, ends with 814 before any
        // request is sent.
        if (!isEmpty(jwtSignatureAlg) && StringUtil4.equalsIgnoreCase(jwtSignatureAlg, "RS256")) {
            byte[] signature = signJwt(jwtAssertion, jwtStoreType, jwtStore, jwtStorePassword, jwtCertSubject);
            jwtAssertion += "." + StringUtil4.bytesToString(StringUtil4.encodeBytes(14, signature));
        } else throw new ApiException(814, "Invalid JWT signature algorithm.");
        requestToken(false);
    }

    /**
     * Same launch and wait as runWebServerFlow, but handleRedirect reads the access token straight
     * from the redirect, so no code exchange follows. Without a listener it returns at once, and
     * getAuthorization then reports the missing token.
     */
    private void runBrowserFlow() {
        if (!isEmpty(accessToken)) return;
        if (isEmpty(redirectUri)) {
            if (!sniffer.isListening())
                startWebServer();
            redirectUri = (webServerUseSsl ? "https://" : "http://") + webServerHost + ":" + sniffer.getPort();
        } if (rebuildAuthUrl)
            authorizationUrl = buildAuthorizationUrl();
        rebuildAuthUrl = true;

        String[] listeners = {getBrowserCommand()};
        if (clientProfile == atNoBrowserLaunch) listeners[0] = "";
        String[] p = {authorizationUrl};
        sendMetadata(p, listeners);
        authorizationUrl = p[0];
        if (!isEmpty(listeners[0])) openBrowser(listeners[0], authorizationUrl);

        if (sniffer.isListening()) {
            sniffer.setSniffing(true);
            if (browserTimeout > 0)
                browserDeadline = System.currentTimeMillis() + browserTimeout * msPerSecond;
            while (sniffer.isSniffing() && !cancelled) {
                doEvents();
                sniffer.doEvents();
                if (cancelled) sniffer.setSniffing(false);
                if (browserTimeout > 0 && System.currentTimeMillis() > browserDeadline) {
                    sniffer.setSniffing(false);
                    stopWebServer();
                    throw new ApiException(201, "Timeout.");
                }
            } if (!reUseWebServer)
                stopWebServer();
        }
    }

  /**
   * Sends the password grant with clientId as the username and clientSecret as the password, and
   * also sets them as the request credentials. The finally block clears the credentials even when
   * the post throws.
   */
  private void requestPasswordToken() {
    AbstractSequence bsRequest = new AbstractSequence();
    bsRequest.append("grant_type=password");
    bsRequest.append("&username="); bsRequest.appendEncoded(clientId);
    bsRequest.append("&password="); bsRequest.appendEncoded(clientSecret);
    if (scope.length() > 0) {
      bsRequest.append("&scope="); bsRequest.appendEncoded(scope);
    }
    for (int i = 0; i < formVarNames.size(); i++) {
      bsRequest.append("&"); bsRequest.append(formVarNames.get(i));
      bsRequest.append("="); bsRequest.appendEncoded(formVarValues.get(i));
    }
    try {
      setUsername(clientId);
      setPassword(clientSecret);
      postTokenRequest(serverTokenUrl, bsRequest.getText(), true);
    } finally {
      setUsername("");
      setPassword("");
    }
  }

  /**
   * The id and secret go only into the request credentials, not the body, and are cleared
   * afterwards in the same way.
   */
  private void requestClientCredentials() {
    AbstractSequence bsRequest = new AbstractSequence();
    bsRequest.append("grant_type=client_credentials");
    if (scope.length() > 0) {
      bsRequest.append("&scope="); bsRequest.appendEncoded(scope);
    }
    for (int i = 0; i < formVarNames.size(); i++) {
      bsRequest.append("&"); bsRequest.append(formVarNames.get(i));
      bsRequest.append("="); bsRequest.appendEncoded(formVarValues.get(i));
    }
    try {
      setUsername(clientId);
      setPassword(clientSecret);
      postTokenRequest(serverTokenUrl, bsRequest.getText(), true);
    } finally {
      setUsername("");
      setPassword("");
    }
  }

        /**
         * Loads the key from the given store type, store, password and subject, then signs the
         * string's bytes with sha256. Any failure is rethrown as 815 with the cause's description.
         */
        private static byte[] signJwt(String s, int cs, String cn, String cp, String cb) {
            try {
                return CryptoUtils3.signData(CertUtil2.exportKeyObject(new SecurityParams(cs, cn, cp, cb)), StringUtil4.stringToBytes(s), "sha256");
            } catch(Exception ex) {
                throw new ApiException(ex, 815, "The JWT signature operation failed: " + ApiException.describe(ex));
            }
        }

    /**
     * Writes "name":value followed by a comma. Strings are quoted and escaped, other objects such
     * as Long are written bare, and null or empty strings are skipped. Example: ("exp", 4600)
     * appends "exp":4600,.
     */
    private static void appendJsonField(String n, Object v, StringBuffer f) {
        if (v == null || ((v instanceof String) && v.equals("")))
            return;
        f.append("\"").append(n).append("\":");
        if (v instanceof String) f.append("\"");
        f.append(escapeJson((v == null ? "" : v.toString())));
        if (v instanceof String) f.append("\"");
        f.append(",");
    }

    private static void openJsonObject(StringBuffer s) {
        s.append("{");
    }

    /**
     * Drops the trailing comma left by appendJsonField, so {"a":"b", becomes {"a":"b"} and a bare
     * { becomes {}.
     */
    private static void closeJsonObject(StringBuffer s) {
        if (s.length() > 0 && s.charAt(s.length()-1) == ',')
            s.setLength(s.length()-1);
        s.append("}");
    }

    /**
     * Escapes the quote, backslash, slash and the control characters \n \r \t \b \f; every other
     * character, including other control characters, passes through unchanged.
     */
    private static String escapeJson(String s) {
        char ch;
        String r = "";
        for (int i = 0; i < s.length(); i++) {
            ch = s.charAt(i);
            if      (ch=='"') r += "\\\"";
            else if (ch=='\n') r += "\\n";
            else if (ch=='\r') r += "\\r";
            else if (ch=='\t') r += "\\t";
            else if (ch=='\b') r += "\\b";
            else if (ch=='\f') r += "\\f";
            else if (ch=='/') r += "\\/";
            else if (ch=='\\') r += "\\\\";
            else r += ch;
        }
        return r;
    }

    /**
     * A missing path or any reader exception yields "", so setJwtJsonKey can test the length
     * alone.
     */
    private static String readJsonOrEmpty(JsonReader jr, String p) {
        try {
            if (!jr.hasPath(p))
                return "";
            jr.setPath(p);
            return jr.getValue();
        } catch (Exception x) {
            return "";
        }
    }

    /**
     * Reports RS256 under its setting name RSA-SHA256 and returns other values as stored; the
     * setter below maps the other way, so the two round-trip.
     */
    private String getJwtSignatureAlgorithmName() {
        if (equalsNoCase(jwtSignatureAlg, "RS256")) {
            return "RSA-SHA256";
        }
        return jwtSignatureAlg;
    }

    private void setJwtSignatureAlgorithmName(String value) {
        if (equalsNoCase(value, "RSA-SHA256")) {
            jwtSignatureAlg = "RS256";
        } else {
            jwtSignatureAlg = value;
        }
    }

    /**
     * Device flow in two calls. Without a device code, buildAuthorizationUrl fetches one (filling
     * authCode, user_code and the verification URL), and this still throws 809 so the caller can
     * show DeviceUserCode and AuthorizationURL. The next call finds authCode set and polls.
     */
    private void requestDeviceToken() {
        if (!isEmpty(accessToken)) return;
        if (isEmpty(authCode)) {
            authorizationUrl = buildAuthorizationUrl();
            throw new ApiException(809, "DeviceUserCode must be set before calling this method.");
        }
        pollDeviceToken();
    }

    /**
     * Prepares authorizationUrl and always throws, unless a token is already present.
     */
    private void throwBrowserUnsupported() {
        if (!isEmpty(accessToken)) return;
        if (isEmpty(authCode)) {
            if (rebuildAuthUrl)
                authorizationUrl = buildAuthorizationUrl();
            rebuildAuthUrl = true;
        }
        throw new ApiException(809, "GetAuthorization is not supported when ClientProfile is set to cfBrowser.");
    }

    /**
     * Keeps the parallel lists paired: an existing "resource" entry is overwritten, otherwise name
     * and value are appended together. The lookup uses the exact, case-sensitive name.
     */
    private void setOffice365Resource(String key) {
        int p = formVarNames.indexOf("resource");
        if (p > -1)
            formVarValues.set(p, key);
        else {
            formVarNames.add("resource");
            formVarValues.add(key);
        }
    }

    private String getOffice365Resource() {
        int p = formVarNames.indexOf("resource");
        if (p > -1)
            return formVarValues.get(p);
        else
            return "";
    }

    /**
     * Stores a request parameter for the authorization URL under its lowercase name and replaces
     * one of the same name, so no duplicates build up. buildAuthorizationUrl's defaults do not
     * override it.
     */
    public void setResponseParam(String paramName, String paramValue) {
        paramName = paramName.toLowerCase();
        int i = findParamIndex(paramName, true);
        if (i >=0)
            ((OAuthParam)responseParams.get(i)).setValue(paramValue);
        else
            responseParams.add(new OAuthParam(paramName.toLowerCase(), paramValue));
    }

    /**
     * A stored refresh token bypasses the profile flows and is exchanged directly. Otherwise the
     * profile, and for the two web-server profiles the grant type, chooses the flow, and flows
     * that need user action throw before returning. Success needs a non-empty token of type
     * Bearer; the result is "Bearer " followed by the token passed through StringUtil4.encode mode
     * 3.
     */
    public String getAuthorization() {
        // Clears a cancel left by an earlier close, so this attempt can wait again.
        cancelled = false;
        if (isEmpty(refreshToken)) {
            switch (clientProfile) {
                case atWebServer:
                case atNoBrowserLaunch: switch (grantType) {
                        case qaBrowser:         runBrowserFlow();           break;
                        case qaPassword:        requestPasswordToken();     break;
                        case qaClientCredentials:requestClientCredentials();break;
                        default:                runWebServerFlow();
                    } break;
                case atDevice:              requestDeviceToken();       break;
                case atWeb:                 resolveAuthCode();          break;
                case atJwt:                 buildJwt();                 break;
                case atBrowser:             throwBrowserUnsupported();  break;
            }
        } else {
            requestToken(true);
        }

        if (isEmpty(accessToken))
            throw new ApiException(801, "The server did not return an access token.");
        else if (tokenTypeCode != cotBearer)
            throw new ApiException(806, "Unsupported token type. Only the Bearer token type is allowed.");
        return "Bearer " + StringUtil4.encode(3, accessToken);
    }

    /**
     * For atDevice, this requests a device code and returns the verification URL from the reply.
     * Otherwise it adds a separator to serverAuthUrl ('&' if a query is already present), adds
     * defaults for unset request parameters, and appends each request parameter as encoded
     * name=value followed by '&'.
     */
    public String buildAuthorizationUrl() {
        if (isEmpty(serverAuthUrl))
            throw new ApiException(802, "The ServerAuthURL property must be set before calling this method.");
        else if (isEmpty(clientId))
            throw new ApiException(803, "The ClientId property must be set before calling this method.");
        else if (clientProfile == atDevice) {
            requestDeviceCode(); return getResponseValue("verification_url");
        } else {
            AbstractSequence bsRequest = new AbstractSequence();
            bsRequest.setText(serverAuthUrl);
            bsRequest.appendChar((serverAuthUrl.indexOf("?") < 0) ? '?' : '&');
            addParamIfAbsent("client_id", clientId);
            // "token" is requested when the token comes back in the browser redirect, that is
            // under atBrowser or with qaBrowser on a web-server profile; every other case asks for
            // a code.
            addParamIfAbsent("response_type", ((clientProfile != atBrowser && !isGrantTypeMatch(qaBrowser)) ? "code" : "token"));
            addParamIfAbsent("redirect_uri", redirectUri);
            addParamIfAbsent("scope", scope);
            for (int i = 0; i < responseParams.size(); i++) {
                OAuthParam p = (OAuthParam)responseParams.get(i);
                if (p.isRequestParam()) {
                    bsRequest.appendEncoded(p.getName());
                    bsRequest.appendChar('=');
                    bsRequest.appendEncoded(p.getValue()); bsRequest.appendChar('&');
                }
            }
            // Removes the final '&', or the separator itself when no request parameter exists,
            // leaving the bare serverAuthUrl.
            bsRequest.setLength(bsRequest.length() - 1);
            return bsRequest.getText();
        }
    }

  /**
   * Host and port come from WebServerHost and WebServerPort.
   */
  public void startWebServer() { sniffer.listen(webServerHost, webServerPort); }
  public void stopWebServer() { sniffer.shutdown(); }

  /**
   * Restores the per-authorization defaults and clears the post body, then calls the base
   * performAction directly, which skips this class's batch flush.
   */
  @Override
  public void reset() {
    resetState();
    setPostData(emptyBytes);
    super.performAction(4);
  }

  /**
   * Raising cancelled first lets a running wait loop end.
   */
  @Override
  public void close() throws ApiException {
    cancelled = true;
    super.close();
  }

    /**
     * Appends the current access token, unencoded, to tokenInfoUrl, runs the request and records
     * each top-level JSON member as a lowercase name with its text. If the request failed but
     * returned JSON, the failure's code is rethrown with the text of the "error" member as its
     * message; a non-JSON reply gives 811.
     */
    public void validateToken() {
        // format the request uri
        tokenInfoValues.clear();
        tokenInfoNames.clear();
        ApiException cryptoException = null;
        try {
            setPostData(emptyBytes);
            setUrl(tokenInfoUrl + "?access_token=" + getAccessToken());
            performAction(1);
        } catch (ApiException ce) { cryptoException = ce; }
        // parse token information.
        String data = settings.decode(getTransferredData());
        if (cryptoException != null && isEmpty(data)) {
            throw cryptoException;
        } JsonPathNode node;
        String n, error = "";
        data = data.trim();
        if (data.startsWith("{")) {
            jsonReader.reset();
            jsonReader.setBuildDom(true);
            jsonReader.setPreserveText(true);
            jsonReader.parse(data);
            jsonReader.setPath("/");
            for (node = jsonReader.currentNode.getFirstChild(); node != null; node = node.getNext()) {
                n = node.getName().toLowerCase();
                data = node.getText();
                if (n.equals("error")) error = data;
                tokenInfoNames.add(n);
                tokenInfoValues.add(data);
            } if (cryptoException != null)
                throw new ApiException(cryptoException.getCode(), error);

        } else throw new ApiException(811, "Unexpected response: " + data);
    }

    public boolean isWebServerUseSsl() {
        return webServerUseSsl;
    }

    public int getSslCertStoreType() {
        return sslStoreType;
    }

    public String getSslCertStore() {
        return sslStore;
    }

    public String getSslCertStorePassword() {
        return sslStorePassword;
    }

    public String getSslCertSubject() {
        return sslCertSubject;
    }

    /**
     * A bare request reads a key and any other request writes it; handled keys return "" after a
     * write, and unknown keys go to the base class. DeviceUserCode, the TokenInfoField keys and
     * Office365ServiceEndpoint are read-only here, and ValidateToken runs the check instead of
     * storing a value.
     */
    @Override
    protected String getOrSetProperty(ConfigEntry request) throws ApiException {
        if (request.matchesKey("AuthorizationURL")) {
            if (request.isBare()) return authorizationUrl;
            authorizationUrl = request.getValue();
            // A non-empty URL stops the next flow from rebuilding it, and an empty one turns
            // rebuilding back on.
            rebuildAuthUrl = isEmpty(authorizationUrl);
        } else if (request.matchesKey("WebServerPort")) {
            if (request.isBare()) return webServerPort + "";
            webServerPort = request.getInt();
        } else if (request.matchesKey("WebServerHost")) {
            if (request.isBare()) return webServerHost;
            webServerHost = request.getValue();
        } else if (request.matchesKey("ReUseWebServer")) {
            if (request.isBare()) return reUseWebServer + "";
            reUseWebServer = request.getBooleanValue();
        } else if (request.matchesKey("AuthorizationTokenType")) {
            if (request.isBare()) return getTokenType();
            setTokenType(request.getValue());
        } else if (request.matchesKey("WebServerResponse")) {
            if (request.isBare()) return successResponse;
            successResponse = request.getValue();
        } else if (request.matchesKey("WebServerFailedResponse")) {
            if (request.isBare()) return failedResponse;
            failedResponse = request.getValue();
        } else if (request.matchesKey("PollingInterval")) {
            if (request.isBare()) return pollInterval + "";
            pollInterval = request.getInt();
        } else if (request.matchesKey("BrowserResponseTimeout")) {
            if (request.isBare()) return browserTimeout + "";
            browserTimeout = request.getInt();
        } else if (request.matchesKey("DeviceUserCode") && request.isBare()) {
            return getResponseValue("user_code");
        } else if (request.matchesKey("TokenInfoURL")) {
            if (request.isBare()) return tokenInfoUrl + "";
            // Keeps the raw value, unlike most keys, which use getValue.
            tokenInfoUrl = request.getRawValue();
        } else if (request.matchesKey("ValidateToken")) {
            validateToken();
        } else if (request.matchesKey("TokenInfoFieldCount")) {
            if (request.isBare()) return tokenInfoNames.size() + "";
        } else if (request.matchesKey("TokenInfoFieldName")) {
            if (request.isBare()) return tokenInfoNames.get(request.getIntValue()) + "";
        } else if (request.matchesKey("TokenInfoFieldValue")) {
            if (request.isBare()) return tokenInfoValues.get(request.getIntValue()) + "";
        } else if (request.matchesKey("WebServerUseSSL")) {
            if (request.isBare()) return webServerUseSsl + "";
            webServerUseSsl = request.getBooleanValue();
        } else if (request.matchesKey("WebServerSSLCertStoreType")) {
            if (request.isBare()) return sslStoreType + "";
            sslStoreType = request.getInt();
        } else if (request.matchesKey("WebServerSSLCertStore")) {
            if (request.isBare()) return sslStore;
            sslStore = request.getValue();
        } else if (request.matchesKey("WebServerSSLCertStorePassword")) {
            if (request.isBare()) return sslStorePassword;
            sslStorePassword = request.getValue();
        } else if (request.matchesKey("WebServerSSLCertSubject")) {
            if (request.isBare()) return sslCertSubject;
            sslCertSubject = request.getValue();
        } else if (request.matchesKey("JWTCertStoreType")) {
            if (request.isBare()) return jwtStoreType + "";
            jwtStoreType = request.getInt();
        } else if (request.matchesKey("JWTCertStore")) {
            if (request.isBare()) return jwtStore;
            jwtStore = request.getValue();
        } else if (request.matchesKey("JWTCertStorePassword")) {
            if (request.isBare()) return jwtStorePassword;
            jwtStorePassword = request.getValue();
        } else if (request.matchesKey("JWTCertSubject")) {
            if (request.isBare()) return jwtCertSubject;
            jwtCertSubject = request.getValue();
        } else if (request.matchesKey("JWTIssuer")) {
            if (request.isBare()) return jwtIssuer;
            jwtIssuer = request.getValue();
        } else if (request.matchesKey("JWTAudience")) {
            if (request.isBare()) return jwtAudience;
            jwtAudience = request.getValue();
        } else if (request.matchesKey("JWTSubject")) {
            if (request.isBare()) return jwtSubject;
            jwtSubject = request.getValue();
        } else if (request.matchesKey("JWTSignatureAlgorithm")) {
            if (request.isBare()) return getJwtSignatureAlgorithmName();
            setJwtSignatureAlgorithmName(request.getValue());
        } else if (request.matchesKey("JWTValidityTime")) {
            if (request.isBare()) return jwtValidityTime + "";
            jwtValidityTime = request.getInt();
        } else if (request.matchesKey("JWTJSONKey")) {
            if (request.isBare()) return getJwtJsonKey();
            setJwtJsonKey(request.getValue());
        } else if (request.matchesKey("FormVarCount")) {
            if (request.isBare()) return formVarNames.size() + "";
            // Both lists are given the same size, so names and values stay paired.
            int n = request.getInt();
            formVarNames.setSize(n);
            formVarValues.setSize(n);
        } else if (request.matchesKey("FormVarValue")) {
            int n = request.getIntValue();
            // An index past the end returns "" and ignores a write, so the lists must first be
            // grown through FormVarCount.
            if (n >= formVarValues.size()) return "";
            else if (request.isBare()) return formVarValues.get(n);
            else formVarValues.set(n, request.getValue());
        } else if (request.matchesKey("FormVarName")) {
            int n = request.getIntValue();
            if (n >= formVarNames.size()) return "";
            else if (request.isBare()) return formVarNames.get(n);
            else formVarNames.set(n, request.getValue());
        } else if (request.matchesKey("Office365Resource")) {
            if (request.isBare()) return getOffice365Resource();
            else setOffice365Resource(request.getValue());
        } else if (request.matchesKey("Office365ServiceCapability")) {
            if (request.isBare()) return office365Capability;
            else office365Capability = request.getValue();
        } else if (request.matchesKey("Office365ServiceAPIVersion")) {
            if (request.isBare()) return office365ApiVersion;
            else office365ApiVersion = request.getValue();
        } else if (request.matchesKey("Office365ServiceEndpoint")) {
            if (request.isBare()) return office365Endpoint;
        } else if (request.matchesKey("GrantType")) {
            if (request.isBare()) return grantType + "";
            else grantType = request.getInt();
            // Out-of-range values fall back to qaDefault, so 7 becomes 0.
            if (grantType < qaDefault || grantType > qaClientCredentials)
                grantType = qaDefault;
        } else return super.getOrSetProperty(request);
        return "";
    }

    /**
     * After any action, successful or not, the master thread flushes the redirects that other
     * threads queued in the meantime, so they are handled on this thread.
     */
    @Override
    public void performAction(int op) throws ApiException {
        try {
            super.performAction(op);
        } finally {
            if (MapUtil.currentThread() == masterThread) {
                if (!batch.isClean()) {
                    batch.flush();
                }
            }
        }
    }

    /**
     * Blocks the calling thread until the batch is clean. It signals the lock first to wake the
     * master thread, then re-checks after each waitFor of 20 on the lock.
     */
    private void awaitBatchClean() {
        synchronized(lock) {
            ThreadUtil.signal(lock);
            while (!batch.isClean()) {
                ThreadUtil.waitFor(lock, 20);
            } ThreadUtil.signal(lock);
        }
    }

  /**
   * Handles one request captured by the local listener. The query string is split at its first '?'
   * into a path and parameters. In code mode the first code=value pair sets authCode; in browser
   * grant mode every name=value pair is stored as a response entry and the token fields are set.
   * It then sends a success or failure page, or a 404 for any path other than "/".
   */
  void handleRedirect(String uri, String queryString) {
      // calls from other threads are queued and handled on the worker thread
      if (masterThread != null && MapUtil.currentThread() != masterThread) {
          batch.queue(uri, queryString);
          awaitBatchClean();
      } else {
          String resourcePath = queryString;
          String parameterString = "";
          int i = queryString.indexOf("?");
          // i > 0 means a '?' at index 0 leaves the whole string as the path. Example:
          // "/?code=abc&state=1" gives path "/" and parameters "code=abc&state=1", so authCode
          // becomes "abc".
          if (i > 0) {
              resourcePath = queryString.substring(0, i);
              parameterString = queryString.substring(i + 1);
          }
          boolean authFound = false;
          StringList tokens = new StringList();
          parseParams(parameterString, "&", tokens);

          if (!isGrantTypeMatch(qaBrowser)) {
              // Authorization Code as URI parameter
              StringList params = new StringList();
              for (i = 0; i < tokens.size(); i++) {
                  params.clear();
                  parseParams(tokens.get(i), "=", params);
                  // Pairs that do not split into exactly two parts, such as "code=" or "a=b=c",
                  // are ignored.
                  if (params.size() == 2 && equalsNoCase(params.get(0), "code")) {
                      authCode = StringUtil4.decode(3, params.get(1));
                      authFound = true;
                      break;
                  }

              }
          } else {
              // Access token and related values as URI parameters
              StringList params = new StringList();
              String value = "";
              for (i = 0; i < tokens.size(); i++) {
                  params.clear();
                  parseParams(tokens.get(i), "=", params);
                  if (params.size() == 2) {
                      params.set(1, StringUtil4.decode(3, params.get(1)));
                      responseParams.add(new OAuthParam(params.get(0), params.get(1), false));
                      value = params.get(0).toLowerCase();
                      if (value.equals("access_token")) {
                          setAccessToken(params.get(1));
                          // Only access_token counts as success; a redirect carrying only other
                          // values still gets the failure page.
                          authFound = true;
                      } else if (value.equals("refresh_token")) {
                          setRefreshToken(params.get(1));
                      } else if (value.equals("token_type")) {
                          setTokenType(params.get(1));
                      } else if (value.equals("expires_in")) {
                          setExpiresIn(params.get(1));
                      }
                  }
              }
          }
          int status = 0;
          String supportedResPath = "/";
          // Any path other than "/", for example /favicon.ico, gets a 404 and leaves the listener
          // waiting.
          if (resourcePath != null && !resourcePath.equals(supportedResPath))
              status = 404;
          String[] headers = {"Content-Type: text/html\r\n"};
          String[] content = {(authFound ? successResponse : failedResponse)};
          if (status != 0) {
              headers[0] = "HTTP/1.1 404 Not Found\r\nConnection: Close\r\n";
              content[0] = "Not Found";
          } sendResponse(resourcePath, parameterString, headers, content);
          // The channel may replace headers and body through the arrays. A header block without a
          // status line gets "HTTP/1.1 200 OK" in front, and a missing final CRLF is added.
          String statusLine = headers[0];
          if (!statusLine.startsWith("HTTP/")) {
              // add the status
              statusLine = "HTTP/1.1 200 OK\r\n" + statusLine;
          } if (!statusLine.endsWith("\r\n"))
              statusLine += "\r\n";
          // The length is the character count of the body, so "Not Found" gives Content-Length: 9;
          // a Content-Length the channel supplied is kept.
          if (statusLine.indexOf("Content-Length") < 0)
              statusLine += "Content-Length: " + content[0].length() + "\r\n";
          String response = statusLine + "\r\n" + content[0];
          sniffer.send(uri, StringUtil4.stringToBytes(response));
          sniffer.closeConnection(uri);
          // At "/" the wait ends whether or not a code or token was found, so a failed redirect
          // also ends the flow.
          if (status == 0) {
              sniffer.setSniffing(false);
              sniffer.stop();
          }
      }
  }

    /**
     * Passes the redirect response to the channel for changes; without a channel the defaults are
     * sent unchanged.
     */
    public void sendResponse(String resPath, String qs, String[] headers, String[] content) {
        if (channel != null)
            channel.sendColumns(resPath, qs, headers, content);
    }

    /**
     * Lets the channel rewrite the authorization URL and the browser command in place before
     * launch.
     */
    public void sendMetadata(String[] authorizationUrl, String[] browserCmd) {
        if (channel != null)
            channel.sendMetadata(authorizationUrl, browserCmd);
    }

    /**
     * Each fire* override forwards to the matching channel method and does nothing when there is
     * no channel.
     */
    @Override
    public void fireConnected(int level, String message) {
        if (channel != null)
            channel.sendStatus(level, message);
    }

    /**
     * Only the name, control id and caption are forwarded; the value argument is not passed on.
     */
    @Override
    public void fireConnectionStatus(String name, int controlId, String caption, String value) {
        if (channel != null)
            channel.sendNamedValue(name, controlId, caption);
    }

    @Override
    public void fireRedirect(String name, boolean[] value) {
        if (channel != null)
            channel.sendFlags(name, value);
    }

    @Override
    public void fireDisconnected(int level, String message) {
        // Base handling runs first, and the channel is told afterwards.
        super.fireDisconnected(level, message);
        if (channel != null)
            channel.sendMessage(level, message);
    }

    @Override
    public void fireHeader(String key, String value) {
        if (channel != null)
            channel.sendProperty(key, value);
    }

    @Override
    public void fireSetCookie(String address, String version, String cipherSuite, String extra, String requestId, boolean ssl) {
        if (channel != null)
            channel.sendConnectionInfo(address, version, cipherSuite, extra, requestId, ssl);
    }

    @Override
    public void fireStartTransfer(int blockType) {
        // Transfer events are forwarded only for block type 1; other block types are ignored here.
        if (blockType == 1 && channel != null)
            channel.sendLength(blockType);
    }

    @Override
    public void fireTransferProgress(int blockType, long seqNo, int len, byte[] block) {
        if (blockType == 1 && channel != null)
            channel.sendBlock(blockType, seqNo, len, block);
    }

    @Override
    public void fireEndTransfer(int blockType) {
        if (blockType == 1 && channel != null) {
            channel.sendCode(blockType);
        }
    }

    @Override
    public void fireError(int errorCode, String errorMessage) {
        if (channel != null)
            channel.sendError(errorCode, errorMessage);
    }

    @Override
    public void fireStatus(String pattern, int directionConstant, String template) {
        if (channel != null)
            channel.sendNamedInt(pattern, directionConstant, template);
    }

    @Override
    public void fireLog(int type, String s, String message2) {
        if (channel != null)
            channel.sendDetail(type, s, message2);
    }

}
