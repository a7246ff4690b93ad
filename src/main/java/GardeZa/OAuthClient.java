/*
 * Obtains OAuth access tokens over the inherited HTTP connection and returns them as a "Bearer "
 * authorization value. getAuthorization picks a flow from profile and grantType, unless a refresh
 * token is stored. Browser-based flows build an authorization URL, open it and wait on a local
 * WebServer. That server's callbacks land in handleWebRequest, which captures a code or token and
 * ends the wait; prepareAuth then exchanges any code. Token endpoint replies pass through
 * postTokenRequest, which replaces params with the reply fields and copies the token fields into
 * this object. Requests arriving on the server thread are handed to the owner thread through
 * responseBuffer2 and drained in executeAction.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class OAuthClient extends HttpConnection {
	/**
	 * Default bodies for the redirect page: the constructor copies them into webServerResponse and
	 * webServerFailedResponse, which handleWebRequest sends depending on whether a code or token
	 * was captured.
	 */
	private static final String HTML_SUCCESS =
		"<html><body><h3 style='color:green;margin:30px'>OAuth Get Authorization Successful!</h3></body></html>";
	private static final String HTML_FAIL =
		"<html><body><h3 style='color:red;margin:30px'>OAuth Get Authorization Failed!</h3></body></html>";
	/**
	 * openBrowser appends a space and the URL to this prefix.
	 */
	private static final String BROWSER_CMD_WINDOWS = "cmd.exe /C start";



	// Construction
	private SessionListener listener6 = null;
	/**
	 * Current access token, where empty means none. Most flow methods return at once when it is
	 * already set, so reset is needed before fetching another.
	 */
	private String accessToken;
	/**
	 * Holds the code captured from the redirect, or the device_code in the device flow;
	 * prepareAuth and pollDeviceToken send it.
	 */
	private String authCode;
	private String scope;
	private String authUrl;
	/**
	 * When true, the flows rebuild authUrl. Setting AuthorizationURL to a non-empty value clears
	 * it, and each flow sets it back to true after one use, so a custom URL applies to a single
	 * run.
	 */
	private boolean autoAuthUrl = true;
	private String clientId;
	// Client profile: 0 and 3 run the grant type flows (3 without launching a browser),
	// 1 needs an authorization code, 2 is the device flow, 4 the browser profile, 5 JWT bearer
	private int profile = 0;
	private String clientSecret;
	/**
	 * OAuthParam entries looked up by name and by their isRequestParam flag. buildAuthorizationUrl
	 * emits entries whose flag is true, while reply and redirect fields are stored with the flag
	 * false.
	 */
	private Vector params = new Vector();
	private String refreshToken;
	private String redirectUri;
	private String serverAuthUrl;
	private String serverTokenUrl;
	private WebServer webServer = null;
	private ResponseBuffer responseBuffer2 = null;
	/**
	 * When false, the web server is stopped after each capture instead of staying up for the next
	 * flow.
	 */
	private boolean reUseWebServer = true;
	private int webServerPort = 0;
	private String webServerHost = "localhost";
	private JsonReader jsonParser;


	/**
	 * The first argument doubles as the event sink when it implements SessionListener; otherwise
	 * every fire method below does nothing. reset4 runs after the field initializers, so its
	 * values win; for example, jwtSignatureAlgorithm starts as RS256 rather than empty.
	 */
	public OAuthClient(Object en_encoding, Object encoding2) {
		super(en_encoding, encoding2);
		if (en_encoding instanceof SessionListener)
			listener6 = (SessionListener) en_encoding;
		webServer = new WebServer(this, encoding2);
		responseBuffer2 = new ResponseBuffer(this, encoding2);
		jsonParser = new JsonReader(this, encoding2);
		webServerResponse = HTML_SUCCESS;
		webServerFailedResponse = HTML_FAIL;
		setFollowRedirects(1);
		reset4();
	}


	// Configuration
	// 0: Bearer, 1: MAC
	private int tokenType = 0;


	/**
	 * Matching ignores case, and any value other than bearer or mac leaves tokenType unchanged. A
	 * reply with an unknown token_type therefore keeps the previous type.
	 */
	public void setTokenType(String value) {
		String b = value.toLowerCase();
		if (b.equals("bearer"))
			tokenType = 0;
		else if (b.equals("mac"))
			tokenType = 1;
	}


	/**
	 * Reverse of setTokenType, used by the AuthorizationTokenType getter.
	 */
	public String finishConnect() {
		switch (tokenType) {
		case 0:
			return "Bearer";
		case 1:
			return "MAC";
		default:
			return "Unknown";
		}
	}


	/**
	 * Remaining lifetime, also used by pollDeviceToken as a countdown that drops by
	 * pollingInterval seconds per poll. With the default 1000 and an interval of 5, that allows
	 * 200 polls; reset4 does not restore it.
	 */
	private int expiresIn = 1000;


	/**
	 * Empty input is ignored, so a reply without expires_in keeps the old value.
	 */
	private void setExpiresIn(String value) {
		if (!isEmpty(value))
			expiresIn = StringUtil.parseInt(value);
	}


	private String webServerResponse;
	private String webServerFailedResponse;
	/**
	 * Returns the access token; validateToken sends it to the token info endpoint.
	 */
	public String sendConnectRequest() {
		return accessToken;
	}


	/**
	 * Setter for the access token, also called by postTokenRequest and handleWebRequest when a
	 * reply carries access_token.
	 */
	public void configureProxy(String value) {
		accessToken = value;
	}


	public String getAuthCode() {
		return authCode;
	}


	/**
	 * Setter for authCode. With profile 1 the caller supplies the code here and then calls
	 * getAuthorization again.
	 */
	public void findProxyServer(String value) {
		authCode = value;
	}


	public String sendNtlmConnect() {
		return scope;
	}


	public void findProxyPort(String value) {
		scope = value;
	}


	public String sendHttpConnect() {
		return clientId;
	}


	public void sendRequest(String value) {
		clientId = value;
	}


	public int sendSocks4Connect() {
		return profile;
	}


	/**
	 * Sets the profile without a range check. A value outside 0 to 5 runs no flow, so
	 * getAuthorization fails with 801 unless a refresh or access token is already stored.
	 */
	public void checkJdk(int value) {
		profile = value;
	}


	public String sendSocks4aConnect() {
		return clientSecret;
	}


	public void buildHttp2Headers(String value) {
		clientSecret = value;
	}


	/**
	 * Returns the live params list rather than a copy, so caller changes affect later URL building
	 * and lookups.
	 */
	public Vector sendSocks5Greeting() {
		return params;
	}


	public String sendSocks5Auth() {
		return refreshToken;
	}


	/**
	 * Setter for the refresh token. Once it is non-empty, getAuthorization skips every flow and
	 * refreshes instead.
	 */
	public void parseNtlmChallenge(String value) {
		refreshToken = value;
	}


	public String sendSocks5Begin() {
		return redirectUri;
	}


	public void maskPassword(String value) {
		redirectUri = value;
	}


	public String getServerAuthUrl() {
		return serverAuthUrl;
	}


	public void setServerAuthUrl(String value) {
		serverAuthUrl = value;
	}


	public String getServerTokenUrl() {
		return serverTokenUrl;
	}


	public void setServerTokenUrl(String value) {
		serverTokenUrl = value;
	}


	/**
	 * Seconds between device-flow polls; requestDeviceCode overwrites it with the server's
	 * interval.
	 */
	private int pollingInterval = 5;
	/**
	 * A value of 0 disables the browser wait timeout; otherwise browserTimeoutAt holds the
	 * deadline in milliseconds.
	 */
	private int browserResponseTimeout = 0;
	private long browserTimeoutAt = 0L;
	/**
	 * interrupt sets this flag, and getAuthorization and reset4 clear it; pollDelay and both
	 * browser wait loops stop when it is true.
	 */
	private boolean cancelled = false;


	// 0: authorization code, 1: implicit, 2: password, 3: client credentials
	private int grantType = 0;
	private String tokenInfoUrl = "";
	/**
	 * Parallel lists filled by validateToken, holding the lowercased field names and their values.
	 */
	private Vector tokenInfoFieldNames = new Vector();
	private Vector tokenInfoFieldValues = new Vector();


	/**
	 * Restores the token, code, URL, JWT, form-variable and discovery fields to their defaults and
	 * empties params. profile, clientId, clientSecret, the server URLs, tokenType, expiresIn,
	 * pollingInterval and the web server settings are left as they are.
	 */
	private void reset4() {
		accessToken = "";
		authCode = "";
		scope = "";
		authUrl = "";
		autoAuthUrl = true;
		params.clear();
		refreshToken = "";
		redirectUri = "";
		cancelled = false;
		browserResponseTimeout = 0;
		browserTimeoutAt = 0L;
		tokenInfoFieldNames.clear();
		tokenInfoFieldValues.clear();
		tokenInfoUrl = "https://www.googleapis.com/oauth2/v1/tokeninfo";
		jwtCertStore = "";
		jwtCertStoreType = 0;
		jwtCertStorePassword = "";
		jwtCertSubject = "*";
		jwtSubject = "";
		jwtIssuer = "";
		jwtAudience = "";
		jwtValidityTime = 3600;
		jwtSignatureAlgorithm = "RS256";
		jwtAssertion = "";
		formVarNames.clear();
		formVarValues.clear();
		office365Capability = "";
		office365ApiVersion = "";
		office365EndpointUri = "";
		grantType = 0;
	}


	/**
	 * grantType only counts for profiles 0 and 3. For example, grantType 1 gives true under
	 * profile 3 but false under profile 4, which buildAuthorizationUrl checks separately.
	 */
	private boolean isGrantType(int value) {
		return value == grantType && (profile == 0 ||
			profile == 3);
	}


	private static boolean isEmpty(String s) {
		return  s == null || s.length() <= 0;
	}


	/**
	 * Equality that ignores case and is false whenever either side is null or empty, so an empty
	 * error never equals authorization_pending.
	 */
	private static boolean logHeader(String s1, String s2) {
		if (isEmpty(s1) || isEmpty(s2))
			return false;
		return s1.equalsIgnoreCase(s2);
	}


	/**
	 * Looks only at entries whose request flag is false and returns an empty string when the name
	 * is missing.
	 */
	private String getResponseParam(String key) {
		int idx = validateTlsSupportedGroups(key, false);
		if (idx < 0)
			return "";
		return ((OAuthParam) params.get(idx)).getValue();
	}


	/**
	 * Returns the index of the first entry whose flag equals bSearchUK and whose name equals the
	 * lowercased key, or -1. Names are compared exactly, so a stored reply field with capitals in
	 * its name is never found.
	 */
	private int validateTlsSupportedGroups(String s2, boolean bSearchUK) {
		String s = s2.toLowerCase();
		for (int i = 0; i < params.size(); i++) {
			OAuthParam p = (OAuthParam) params.get(i);
			if (p.isRequestParam() == bSearchUK)
				if (p.getName().equals(s))
					return i;
		}
		return -1;
	}


	/**
	 * Adds a request entry only when none with that name exists and the value is non-empty. Values
	 * set through maskHeaders therefore take precedence, and an empty redirect_uri or scope is
	 * left out of the URL.
	 */
	private void addParamIfAbsent(String name, String val) {
		if (validateTlsSupportedGroups(name, true) < 0 &&
			!isEmpty(val))
			params.add(new OAuthParam(name, val));
	}


	/**
	 * Clears cancelled so an earlier interrupt does not stop this run. A stored refresh token
	 * bypasses every profile and goes straight to prepareAuth(true). Afterwards an empty token
	 * fails with 801 and a non-Bearer type with 806; for example, a reply with token_type mac
	 * fills accessToken but still ends in 806.
	 */
	public String getAuthorization() {
		cancelled = false;
		if (isEmpty(refreshToken)) {
			// Profiles 0 and 3 dispatch on grantType, and the default branch covers grantType 0.
			switch (profile) {
			case 0:
			case 3:
				switch (grantType) {
				case 1:
					runImplicitFlow();
					break;
				case 2:
					requestPasswordToken();
					break;
				case 3:
					requestClientCredentialsToken();
					break;
				default:
					runAuthorizationCodeFlow();
				}
				break;
			case 1:
				runAuthorizationUrlFlow();
				break;
			case 2:
				runDeviceFlow();
				break;
			case 4:
				rejectBrowserFlow();
				break;
			case 5:
				requestJwtToken();
				break;
			}
		} else {
			prepareAuth(true);
		}
		if (isEmpty(accessToken))
			throw new ApiException(801, "The server did not return an access token.");
		if (tokenType != 0)
			throw new ApiException(806, "Unsupported token type. Only the Bearer token type is allowed.");
		return "Bearer " + ByteUtils.encode(3, accessToken);
	}


	/**
	 * Chooses the launcher from os.name: a name containing win first, then mac, otherwise
	 * xdg-open.
	 */
	private static String getBrowserCommand() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("win") >= 0)
			return BROWSER_CMD_WINDOWS;
		else if (os.indexOf("mac") >= 0)
			return "open";
		else
			return "xdg-open";
	}


	/**
	 * On Windows each & becomes ^& because cmd.exe treats a bare & as a command separator and
	 * would cut the URL at its second parameter. An IOException from exec is rethrown as
	 * ApiException.
	 */
	private static void openBrowser(String cmd, String url) throws ApiException {
		String os = System.getProperty("os.name").toLowerCase();
		try {
			if (os.indexOf("win") >= 0)
				url = url.replaceAll("&", "^&");
			Runtime.getRuntime().exec(cmd + " " + url);
		} catch (IOException exc) {
			throw new ApiException(exc);
		}
	}


	/**
	 * Appends tokens to out without clearing it, so callers must clear the list before reusing it.
	 */
	private void splitInto(String text, String sep, StringRecordList out) {
		Tokenizer2 st = new Tokenizer2(text, sep, false);
		while (st.hasMoreTokens())
			out.add(st.nextToken());
	}


	/**
	 * Loops on doEvents until the given seconds pass or interrupt sets cancelled, so events keep
	 * being processed while waiting.
	 */
	private void pollDelay(int seconds) {
		DateParser dt = new DateParser().addSeconds(seconds);
		while (!cancelled && dt.compareDate(DateParser.now()) > 0)
			doEvents();
	}


	/**
	 * Posts client_id and an optional scope to serverAuthUrl. It keeps device_code in authCode,
	 * along with the lifetime and the poll interval; the rest of the reply, including user_code,
	 * stays in params for the DeviceUserCode setting.
	 */
	private void requestDeviceCode() throws ApiException {
		if (isEmpty(clientId))
			throw new ApiException(803, "The ClientId property must be set before calling this method.");
		if (isEmpty(serverAuthUrl))
			throw new ApiException(802, "The ServerAuthURL property must be set before calling this method.");
		TextBuffer b = new TextBuffer();
		b.append("client_id=");
		b.appendEncoded(clientId);
		if (!isEmpty(scope)) {
			b.append("&scope=");
			b.appendEncoded(scope);
		}
		postTokenRequest(serverAuthUrl, b.getText(), true);
		authCode = getResponseParam("device_code");
		setExpiresIn(getResponseParam("expires_in"));
		String v = getResponseParam("interval");
		if (!isEmpty(v))
			pollingInterval = StringUtil.parseInt(v);
	}


	/**
	 * Repeats the token request while the server answers authorization_pending, time remains and
	 * no token has arrived. postTokenRequest runs without error checks here, so an HTTP error
	 * carrying a JSON error field is read rather than thrown. Any error still set after the loop
	 * becomes 811.
	 */
	private void pollDeviceToken() throws ApiException {
		if (isEmpty(clientId))
			throw new ApiException(803, "The ClientId property must be set before calling this method.");
		if (isEmpty(clientSecret))
			throw new ApiException(804, "The ClientSecret property must be set before calling this method.");
		if (isEmpty(serverTokenUrl))
			throw new ApiException(810, "The ServerTokenURL property must be set before calling this method.");
		if (isEmpty(authCode))
			throw new ApiException(809, "No AuthorizationCode specified. Call GetAuthorizationURL first to populate AuthorizationCode automatically.");
		TextBuffer b = new TextBuffer();
		b.append("code=");
		b.appendEncoded(authCode);
		b.append("&client_id=");
		b.appendEncoded(clientId);
		b.append("&client_secret=");
		b.appendEncoded(clientSecret);
		b.append("&grant_type=http://oauth.net/grant_type/device/1.0");
		// Seeded with authorization_pending so the loop body runs on the first pass.
		String error = "authorization_pending";
		while (!cancelled && expiresIn > 0 && isEmpty(accessToken) && logHeader(error, "authorization_pending")) {
			pollDelay(pollingInterval);
			expiresIn -= pollingInterval;
			postTokenRequest(serverTokenUrl, b.getText(), false);
			error = getResponseParam("error");
		}
		if (!isEmpty(error))
			throw new ApiException(811, "Error: " + error);
	}


	/**
	 * Builds the token request body. Profile 5 uses the JWT bearer grant with the signed assertion
	 * and skips the client checks; every other profile sends a refresh_token or authorization_code
	 * grant with the client id and secret.
	 */
	private void prepareAuth(boolean refreshToken2) throws ApiException {
		if (profile != 5) {
			if (isEmpty(clientId))
				throw new ApiException(803, "The ClientId property must be set before calling this method.");
			if (isEmpty(clientSecret))
				throw new ApiException(804, "The ClientSecret property must be set before calling this method.");
			if (!refreshToken2 && isEmpty(authCode))
				throw new ApiException(809, "No AuthorizationCode specified.");
		}
		if (isEmpty(serverTokenUrl))
			throw new ApiException(810, "The ServerTokenURL property must be set before calling this method.");
		TextBuffer b = new TextBuffer();
		if (profile == 5) {
			b.append("grant_type=");
			b.appendEncoded("urn:ietf:params:oauth:grant-type:jwt-bearer");
			b.append("&assertion=");
			b.appendEncoded(jwtAssertion);
		} else {
			if (refreshToken2) {
				b.append("refresh_token=");
				b.appendEncoded(refreshToken);
			} else {
				b.append("code=");
				b.appendEncoded(authCode);
				b.append("&redirect_uri=");
				b.appendEncoded(redirectUri);
			}
			b.append("&client_id=");
			b.appendEncoded(clientId);
			b.append("&client_secret=");
			b.appendEncoded(clientSecret);
			b.append("&grant_type=" + (refreshToken2 ? "refresh_token" : "authorization_code"));
		}
		// When discovery is configured but no resource form variable exists, a default discovery
		// resource is added so the first token is issued for the discovery endpoint.
		if (!isEmpty(office365Capability) && !isEmpty(office365ApiVersion) && isEmpty(getOffice365Resource()))
			setOffice365Resource("https://api.office.com/discovery/");
		// Extra form variables follow the grant fields; names are appended as given and only
		// values are URL-encoded.
		for (int i = 0; i < formVarNames.size(); i++) {
			b.append("&");
			b.append(formVarNames.get(i));
			b.append("=");
			b.appendEncoded(formVarValues.get(i));
		}
		postTokenRequest(serverTokenUrl, b.getText(), true);
		// Discovery follows only a code exchange that produced a token. The refresh it triggers
		// passes true, so it does not start another discovery.
		if (!refreshToken2 && !isEmpty(accessToken) && !isEmpty(office365Capability) && !isEmpty(office365ApiVersion))
			discoverOffice365Service();
	}


	/**
	 * Calls the discovery service with the new token and finds the entry whose capability and
	 * serviceApiVersion match the configured ones, ignoring case. It records that entry's endpoint
	 * and refreshes the token for its serviceResourceId. The inherited authorization value is
	 * restored in finally even if the request fails.
	 */
	private void discoverOffice365Service() {
		ApiException err = null;
		String oldAuth = super.getAuthorization();
		String val = null;
		try {
			cancel();
			setAuthorization("Bearer " + ByteUtils.encode(3, accessToken));
			setUrl("https://api.office.com/discovery/v2.0/me/services");
			performAction(1);
		} catch (ApiException exc) {
			err = exc;
		} finally {
			setAuthorization(oldAuth);
		}
		String data = ByteUtils.decode(getTransferredData());
		// Without a reply body the transport error is rethrown at once; with a body, the list is
		// parsed first and the error is rethrown afterwards.
		if (err != null && isEmpty(data))
			throw err;
		data = data.trim();
		if (data.startsWith("{")) {
			jsonParser.reset();
			jsonParser.setBuildDom(true);
			jsonParser.setRelaxed(true);
			jsonParser.parse(data);
			String p = "/json/value";
			if (jsonParser.hasXPath(p)) {
				jsonParser.setXPath(p);
				int cnt = jsonParser.getChildCount();
				// Array children are addressed from 1, as value/[1] through value/[cnt].
				for (int i = 1; i <= cnt; i++) {
					String p2 = p + "/[" + i + "]";
					jsonParser.setXPath(p2);
					String c = getJsonValue("capability");
					String v = getJsonValue("serviceApiVersion");
					if (c.equalsIgnoreCase(office365Capability) && v.equalsIgnoreCase(office365ApiVersion)) {
						office365EndpointUri = getJsonValue("serviceEndpointUri");
						val = getJsonValue("serviceResourceId");
						break;
					}
				}
			}
			if (err != null)
				throw err;
			if (!isEmpty(val)) {
				setOffice365Resource(val);
				prepareAuth(true);
			} else {
				throw new ApiException(812, "An Office 365 service matching the specified capability and API version could not be found.");
			}
		} else {
			throw new ApiException(811, "Unexpected response: " + data);
		}
	}


	/**
	 * Steps into the named child, reads its text and moves back with "..", so the cursor stays on
	 * the current array element for the next lookup.
	 */
	private String getJsonValue(String path) {
		String ret = "";
		if (jsonParser.hasXPath(path)) {
			jsonParser.setXPath(path);
			ret = jsonParser.getText();
			jsonParser.setXPath("..");
		}
		return ret;
	}


	/**
	 * Posts a form body and replaces params with the top-level fields of the JSON reply, which
	 * also drops any request entries set earlier. When bErrorCheck is false, a transport error
	 * that still returned a body and any error field are left for the caller to inspect. A body
	 * that is not JSON fails with 811 in both modes.
	 */
	private void postTokenRequest(String url, String body, boolean bErrorCheck) throws ApiException {
		ApiException err = null;
		try {
			setPostData(ByteUtils.toBytes(body));
			setContentType("application/x-www-form-urlencoded");
			setUrl(url);
			performAction(2);
		} catch (ApiException exc) {
			err = exc;
		}
		String data = ByteUtils.decode(getTransferredData());
		if (err != null && isEmpty(data))
			throw err;
		params.clear();
		data = data.trim();
		if (data.startsWith("{")) {
			jsonParser.reset();
			jsonParser.setBuildDom(true);
			jsonParser.setRelaxed(true);
			jsonParser.parse(data);
			jsonParser.setXPath("/");
			JsonPathNode n = jsonParser.currentNode.getFirstChild();
			while (n != null) {
				params.add(new OAuthParam(n.getName(), n.getValue(), false));
				n = n.getNextSibling();
			}
			// Field names are lowercased for this comparison only; the stored entries keep the
			// server's spelling.
			for (int i = 0; i < params.size(); i++) {
				OAuthParam p = (OAuthParam) params.get(i);
				if (!p.isRequestParam()) {
					String x = p.getName().toLowerCase();
					if (x.equals("access_token"))
						configureProxy(p.getValue());
					else if (x.equals("refresh_token"))
						parseNtlmChallenge(p.getValue());
					else if (x.equals("token_type"))
						setTokenType(p.getValue());
					else if (x.equals("expires_in"))
						setExpiresIn(p.getValue());
				}
			}
			if (err != null && bErrorCheck)
				throw err;
			if (bErrorCheck) {
				String error = getResponseParam("error");
				if (!isEmpty(error))
					throw new ApiException(811, "Error: " + error);
			}
		} else {
			throw new ApiException(811, "Unexpected response: " + data);
		}
	}


	/**
	 * Without a code, this ensures a redirect target and opens the authorization URL. It then
	 * pumps events until handleWebRequest captures a code or the timeout passes, and finally
	 * exchanges the code through prepareAuth(false).
	 */
	private void runAuthorizationCodeFlow() throws ApiException {
		if (!isEmpty(accessToken))
			return;
		if (isEmpty(authCode)) {
			if (isEmpty(redirectUri)) {
				if (!webServer.isListening())
					startWebServer();
				String scheme = webServerUseSsl ? "https" : "http";
				redirectUri = scheme + "://" + webServerHost + ":" + webServer.getLocalPort();
			}
			if (autoAuthUrl)
				authUrl = buildAuthorizationUrl();
			autoAuthUrl = true;
			String[] cmd = new String[] {getBrowserCommand()};
			// profile 3 does not launch a browser
			if (profile == 3)
				cmd[0] = "";
			String[] url = new String[] {authUrl};
			// The listener receives both one-element arrays and may replace the URL or the
			// command; an empty command means no browser is started.
			notifyHeaders(url, cmd);
			authUrl = url[0];
			if (!isEmpty(cmd[0]))
				openBrowser(cmd[0], authUrl);
			// A caller-supplied redirectUri leaves the server unstarted, and with no listener no
			// code can arrive, so the flow fails here with 809.
			if (!webServer.isListening())
				throw new ApiException(809, "The AuthorizationCode property must be set before calling this method.");
			webServer.setCaptureEnabled(true);
			if (browserResponseTimeout > 0)
				browserTimeoutAt = System.currentTimeMillis() + browserResponseTimeout * timeoutScale;
			// Capture is switched off by handleWebRequest after it answers a request for the root
			// path, which ends this loop.
			while (webServer.isCaptureEnabled() && !cancelled) {
				doEvents();
				webServer.doEvents();
				if (cancelled)
					webServer.setCaptureEnabled(false);
				// On timeout, capture is switched off and the server stopped before throwing 201,
				// so a later run starts fresh.
				if (browserResponseTimeout > 0 && System.currentTimeMillis() > browserTimeoutAt) {
					webServer.setCaptureEnabled(false);
					stopWebServer();
					throw new ApiException(201, "Timeout.");
				}
			}
			if (!reUseWebServer)
				stopWebServer();
		}
		prepareAuth(false);
	}


	/**
	 * Two-step flow for profile 1: the first call only builds authUrl and fails with 809. The
	 * caller then sets the code through findProxyServer and calls again to exchange it.
	 */
	private void runAuthorizationUrlFlow() {
		if (!isEmpty(accessToken))
			return;
		if (isEmpty(authCode)) {
			if (autoAuthUrl)
				authUrl = buildAuthorizationUrl();
			autoAuthUrl = true;
			throw new ApiException(809, "The AuthorizationCode property must be set before calling this method.");
		}
		prepareAuth(false);
	}


	private String jwtAssertion;
	private int jwtCertStoreType = 0;
	private String jwtCertStore = "";
	private String jwtCertStorePassword = "";
	private String jwtCertSubject = "*";
	private String jwtSubject = "";
	private String jwtIssuer = "";
	private String jwtAudience = "";
	private String jwtSignatureAlgorithm = "";
	private int jwtValidityTime = 3600;


	/**
	 * Builds the assertion as header.claims.signature, each part encoded with
	 * ByteUtils.encode(14). Empty claims such as a blank scope are omitted by appendJsonField, and
	 * exp is iat plus jwtValidityTime; for example, iat 1000 with 3600 gives exp 4600.
	 */
	private void requestJwtToken() {
		if (!isEmpty(accessToken))
			return;
		jwtAssertion = "";
		StringBuffer h = new StringBuffer();
		beginJson(h);
		appendJsonField("typ", "JWT", h);
		appendJsonField("alg", jwtSignatureAlgorithm, h);
		endJson(h);
		jwtAssertion = ByteUtils.encode(14, h.toString());
		long ts = DateParser.now().getUtcMillis() / 1000;
		StringBuffer c = new StringBuffer();
		beginJson(c);
		appendJsonField("iss", jwtIssuer, c);
		appendJsonField("scope", scope, c);
		appendJsonField("aud", jwtAudience, c);
		appendJsonField("iat", ts, c);
		appendJsonField("exp", ts + jwtValidityTime, c);
		appendJsonField("sub", jwtSubject, c);
		endJson(c);
		jwtAssertion += "." + ByteUtils.encode(14, c.toString());
		// Only RS256 is accepted, matched without regard to case. The signature covers the header
		// and claims text exactly as assembled so far.
		if (!isEmpty(jwtSignatureAlgorithm) && ByteUtils.equalsIgnoreCase(jwtSignatureAlgorithm, "RS256")) {
			jwtAssertion += "." + ByteUtils.toText(ByteUtils.encode(14, signJwt(jwtAssertion, jwtCertStoreType, jwtCertStore, jwtCertStorePassword, jwtCertSubject)));
			prepareAuth(false);
		} else {
			throw new ApiException(814, "Invalid JWT signature algorithm.");
		}
	}


	private String jwtJsonKey = "";


	public String notifyConnected() {
		return jwtJsonKey;
	}


	/**
	 * Accepts either a path to a JSON key file or the JSON text itself. An existing file is read
	 * first; a private_key field then replaces the JWT certificate store settings, and a
	 * client_email field replaces the issuer.
	 */
	public void setJwtJsonKey(String s) {
		jwtJsonKey = s;
		String jwk = jwtJsonKey;
		FileInputStream f = null;
		try {
			File file = new File(jwk);
			if (file.exists()) {
				f = new FileInputStream(file);
				byte[] data = new byte[f.available()];
				f.read(data, 0, data.length);
				jwk = ByteUtils.toText(data);
			}
			JsonReader json = new JsonReader(null, new Object());
			json.setBuildDom(true);
			json.setRelaxed(true);
			json.parse(jwk);
			String key = getJsonString(json, "/json/private_key");
			// the private key from the JSON key becomes the JWT certificate store
			if (key.length() > 0) {
				jwtCertStore = key;
				jwtCertStoreType = 7;
				jwtCertStorePassword = "";
				jwtCertSubject = "*";
			}

			key = getJsonString(json, "/json/client_email");
			if (key.length() > 0)
				jwtIssuer = key;
		} catch (Exception exc) {
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (Exception ignored) {}
				f = null;
			}
		}
	}


	/**
	 * The token arrives in the redirect query and handleWebRequest stores it directly, so no
	 * exchange follows. If the server is not listening, the method returns without waiting, and
	 * getAuthorization then fails with 801 unless a token was set.
	 */
	private void runImplicitFlow() {
		if (!isEmpty(accessToken))
			return;
		if (isEmpty(redirectUri)) {
			if (!webServer.isListening())
				startWebServer();
			String scheme = webServerUseSsl ? "https" : "http";
			redirectUri = scheme + "://" + webServerHost + ":" + webServer.getLocalPort();
		}
		if (autoAuthUrl)
			authUrl = buildAuthorizationUrl();
		autoAuthUrl = true;
		String[] cmd = new String[] {getBrowserCommand()};
		// profile 3 does not launch a browser
		if (profile == 3)
			cmd[0] = "";
		String[] url = new String[] {authUrl};
		notifyHeaders(url, cmd);
		authUrl = url[0];
		if (!isEmpty(cmd[0]))
			openBrowser(cmd[0], authUrl);
		if (webServer.isListening()) {
			webServer.setCaptureEnabled(true);
			if (browserResponseTimeout > 0)
				browserTimeoutAt = System.currentTimeMillis() + browserResponseTimeout * timeoutScale;
			while (webServer.isCaptureEnabled() && !cancelled) {
				doEvents();
				webServer.doEvents();
				if (cancelled)
					webServer.setCaptureEnabled(false);
				if (browserResponseTimeout > 0 && System.currentTimeMillis() > browserTimeoutAt) {
					webServer.setCaptureEnabled(false);
					stopWebServer();
					throw new ApiException(201, "Timeout.");
				}
			}
			if (!reUseWebServer)
				stopWebServer();
		}
	}


	/**
	 * Sends clientId and clientSecret as username and password in the form body and also sets them
	 * on the connection. The finally block clears them even when the request fails.
	 */
	private void requestPasswordToken() {
		TextBuffer b = new TextBuffer();
		b.append("grant_type=password");
		b.append("&username=");
		b.appendEncoded(clientId);
		b.append("&password=");
		b.appendEncoded(clientSecret);
		if (scope.length() > 0) {
			b.append("&scope=");
			b.appendEncoded(scope);
		}
		for (int i = 0; i < formVarNames.size(); i++) {
			b.append("&");
			b.append(formVarNames.get(i));
			b.append("=");
			b.appendEncoded(formVarValues.get(i));
		}
		try {
			setUsername(clientId);
			setPassword(clientSecret);
			postTokenRequest(serverTokenUrl, b.getText(), true);
		} finally {
			setUsername("");
			setPassword("");
		}
	}


	/**
	 * Client credentials travel only through setUsername and setPassword; the body carries just
	 * the grant, the scope and any form variables.
	 */
	private void requestClientCredentialsToken() {
		TextBuffer b = new TextBuffer();
		b.append("grant_type=client_credentials");
		if (scope.length() > 0) {
			b.append("&scope=");
			b.appendEncoded(scope);
		}
		for (int i = 0; i < formVarNames.size(); i++) {
			b.append("&");
			b.append(formVarNames.get(i));
			b.append("=");
			b.appendEncoded(formVarValues.get(i));
		}
		try {
			setUsername(clientId);
			setPassword(clientSecret);
			postTokenRequest(serverTokenUrl, b.getText(), true);
		} finally {
			setUsername("");
			setPassword("");
		}
	}


	/**
	 * Signs the text with SHA-256 using the private key loaded from the given store description.
	 * Any failure is wrapped as 815, keeping the original exception and its description.
	 */
	private static byte[] signJwt(String data, int certStoreType, String certStore, String certStorePassword, String certSubject) {
		Object o = null;
		try {
			return CryptoUtils3.sign(KeyCertUtil.loadPrivateKey(new CertificateWrapper(certStoreType, certStore, certStorePassword, certSubject)), ByteUtils.toBytes(data), "sha256");
		} catch (Exception exc) {
			throw new ApiException(exc, 815, "The JWT signature operation failed: " + ApiException.describe(exc));
		}
	}


	/**
	 * Skips null values and empty strings. Strings are quoted and escaped, while other values are
	 * written unquoted through toString; for example, ("exp", 4600L) appends "exp":4600 followed
	 * by a comma.
	 */
	private static void appendJsonField(String name, Object value, StringBuffer sb)
	{
		if (value == null || (value instanceof String && value.equals("")))
			return;
		sb.append("\"").append(name).append("\":");
		if (value instanceof String)
			sb.append("\"");
		sb.append(escapeJson(value == null ? "" : value.toString()));
		if (value instanceof String)
			sb.append("\"");
		sb.append(",");
	}


	private static void beginJson(StringBuffer sb)
	{
		sb.append("{");
	}


	/**
	 * Drops the trailing comma left by appendJsonField before closing. For example, {"typ":"JWT",
	 * becomes {"typ":"JWT"}, and a bare { becomes {}.
	 */
	private static void endJson(StringBuffer sb)
	{
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',')
			sb.setLength(sb.length() - 1);
		sb.append("}");
	}


	/**
	 * Escapes quote, backslash, slash, newline, carriage return, tab, backspace and form feed,
	 * leaving every other character as is. For example, a"b/c becomes a\"b\/c.
	 */
	private static String escapeJson(String s)
	{
		String to = "";
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"')
				to += "\\\"";
			else if (c == '\n')
				to += "\\n";
			else if (c == '\r')
				to += "\\r";
			else if (c == '\t')
				to += "\\t";
			else if (c == '\b')
				to += "\\b";
			else if (c == '\f')
				to += "\\f";
			else if (c == '/')
				to += "\\/";
			else if (c == '\\')
				to += "\\\\";
			else
				to += c;
		}
		return to;
	}


	/**
	 * A missing path or any parser exception yields an empty string.
	 */
	private static String getJsonString(JsonReader json, String path) {
		try {
			if (!json.hasXPath(path))
				return "";
			json.setXPath(path);
			return json.getText();
		} catch (Exception exc) {
			return "";
		}
	}


	/**
	 * Reports RS256 as RSA-SHA256 and passes any other value through; setSignatureAlgorithm
	 * applies the reverse mapping.
	 */
	private String getSignatureAlgorithm() {
		if (logHeader(jwtSignatureAlgorithm, "RS256"))
			return "RSA-SHA256";
		else
			return jwtSignatureAlgorithm;
	}


	private void setSignatureAlgorithm(String value) {
		if (logHeader(value, "RSA-SHA256"))
			jwtSignatureAlgorithm = "RS256";
		else
			jwtSignatureAlgorithm = value;
	}


	/**
	 * The first call, made without a code, runs buildAuthorizationUrl, which in profile 2 stores
	 * the device_code in authCode and returns the verification URL. It then still fails with 809
	 * so the caller can show the user code; the next call polls for the token.
	 */
	private void runDeviceFlow() throws ApiException {
		if (!isEmpty(accessToken))
			return;
		if (isEmpty(authCode)) {
			authUrl = buildAuthorizationUrl();
			throw new ApiException(809, "DeviceUserCode must be set before calling this method.");
		}
		else {
			pollDeviceToken();
		}
	}


	/**
	 * authUrl is still filled before the 809 error, so the caller can read AuthorizationURL and
	 * drive the browser step itself.
	 */
	private void rejectBrowserFlow() {
		if (!isEmpty(accessToken))
			return;
		if (isEmpty(authCode)) {
			if (autoAuthUrl)
				authUrl = buildAuthorizationUrl();
			autoAuthUrl = true;
		}
		throw new ApiException(809, "GetAuthorization is not supported when ClientProfile is set to cfBrowser.");
	}


	/**
	 * Parallel lists: the name at index i pairs with the value at index i, and each setter keeps
	 * both lengths equal.
	 */
	private StringRecordList formVarNames = new StringRecordList();
	private StringRecordList formVarValues = new StringRecordList();


	/**
	 * Updates the resource form variable in place, or appends it to both lists when it is absent.
	 */
	private void setOffice365Resource(String value) {
		int i = formVarNames.indexOf("resource");
		if (i > -1) {
			formVarValues.set(i, value);
		} else {
			formVarNames.add("resource");
			formVarValues.add(value);
		}
	}


	private String getOffice365Resource() {
		int i = formVarNames.indexOf("resource");
		if (i > -1)
			return formVarValues.get(i);
		else
			return "";
	}


	/**
	 * Adds or updates a request entry under the lowercased name. It lasts until postTokenRequest
	 * replaces params or the object is reset.
	 */
	public void maskHeaders(String name, String value) {
		String s = name.toLowerCase();
		int i = validateTlsSupportedGroups(s, true);
		if (i >= 0) {
			OAuthParam p = (OAuthParam) params.get(i);
			p.setValue(value);
		} else {
			params.add(new OAuthParam(s.toLowerCase(), value));
		}
	}


	/**
	 * Profile 2 requests a device code instead and returns its verification_url. Otherwise each
	 * request entry is appended as name=value&. Because client_id is checked non-empty, at least
	 * one entry exists and the final setLength always removes a trailing &. The entries added here
	 * stay in params for later calls.
	 */
	public String buildAuthorizationUrl() {
		if (isEmpty(serverAuthUrl))
			throw new ApiException(802, "The ServerAuthURL property must be set before calling this method.");
		if (isEmpty(clientId))
			throw new ApiException(803, "The ClientId property must be set before calling this method.");
		if (profile == 2) {
			requestDeviceCode();
			return getResponseParam("verification_url");
		}
		TextBuffer b = new TextBuffer();
		b.assign(serverAuthUrl);
		b.appendChar(serverAuthUrl.indexOf("?") < 0 ? '?' : '&');
		addParamIfAbsent("client_id", clientId);
		addParamIfAbsent("response_type", profile == 4 || isGrantType(1) ? "token" : "code");
		addParamIfAbsent("redirect_uri", redirectUri);
		addParamIfAbsent("scope", scope);
		for (int i = 0; i < params.size(); i++) {
			OAuthParam p = (OAuthParam) params.get(i);
			if (p.isRequestParam()) {
				b.appendEncoded(p.getName());
				b.appendChar('=');
				b.appendEncoded(p.getValue());
				b.appendChar('&');
			}
		}
		b.setLength(b.length() - 1);
		return b.getText();
	}


	public void startWebServer() {
		webServer.listen(webServerHost, webServerPort);
	}


	/**
	 * Called after a capture when reUseWebServer is false, and on browser timeout.
	 */
	public void stopWebServer() {
		webServer.waitForIdle();
	}


	/**
	 * Resets this object's OAuth state first, then clears the post data and runs the inherited
	 * action 4.
	 */
	@Override
	public void reset() {
		reset4();
		setPostData(emptyBytes);
		super.performAction(4);
	}


	/**
	 * Sets cancelled before the inherited interrupt so pollDelay and the browser wait loops exit
	 * on their next pass.
	 */
	@Override
	public void interrupt() throws ApiException {
		cancelled = true;
		super.interrupt();
	}


	/**
	 * Queries tokenInfoUrl for the stored token and records every top-level reply field, with its
	 * name lowercased, in the token info lists.
	 */
	public void validateToken() {
		tokenInfoFieldValues.clear();
		tokenInfoFieldNames.clear();
		ApiException err = null;
		try {
			setPostData(emptyBytes);
			setUrl(tokenInfoUrl + "?access_token=" + sendConnectRequest());
			performAction(1);
		} catch (ApiException exc) {
			err = exc;
		}
		String data = ByteUtils.decode(getTransferredData());
		if (err != null && isEmpty(data))
			throw err;
		String error = "";
		data = data.trim();
		if (data.startsWith("{")) {
			jsonParser.reset();
			jsonParser.setBuildDom(true);
			jsonParser.setRelaxed(true);
			jsonParser.parse(data);
			jsonParser.setXPath("/");
			JsonPathNode n = jsonParser.currentNode.getFirstChild();
			while (n != null) {
				String name = n.getName().toLowerCase();
				String val = n.getValue();
				if (name.equals("error"))
					error = val;
				tokenInfoFieldNames.add(name);
				tokenInfoFieldValues.add(val);
				n = n.getNextSibling();
			}
			// On a transport error that returned a JSON body, the fields are still collected and
			// the error is rethrown with its original code and the body's error text, which is
			// empty when that field is absent.
			if (err != null)
				throw new ApiException(err.getCode(), error);
		} else {
			throw new ApiException(811, "Unexpected response: " + data);
		}
	}


	private boolean webServerUseSsl = false;
	private int sslCertStoreType = 0;
	private String sslCertStore = "";
	private String sslCertStorePassword = "";
	private String sslCertSubject = "*";


	public boolean getWebServerUseSsl() {
		return webServerUseSsl;
	}


	public int getSslCertStoreType() {
		return sslCertStoreType;
	}


	public String getSslCertStore() {
		return sslCertStore;
	}


	public String getSslCertStorePassword() {
		return sslCertStorePassword;
	}


	public String getSslCertSubject() {
		return sslCertSubject;
	}


	/**
	 * Handles this class's named settings, and a read returns the value as text. Writes and the
	 * action-style entries return an empty string, and unknown names go to the superclass.
	 */
	@Override
	protected String getOrSetProperty(ConfigEntry e) throws ApiException
	{
		if (e.matches("AuthorizationURL")) {
			if (e.isGet())
				return authUrl;
			authUrl = e.getValue();
			// Writing an empty value turns automatic URL building back on.
			autoAuthUrl = isEmpty(authUrl);
		}
		else if (e.matches("WebServerPort")) {
			if (e.isGet())
				return "" + webServerPort;
			webServerPort = e.getIntValue();
		}
		else if (e.matches("WebServerHost")) {
			if (e.isGet())
				return webServerHost;
			webServerHost = e.getValue();
		}
		else if (e.matches("ReUseWebServer")) {
			if (e.isGet())
				return "" + reUseWebServer;
			reUseWebServer = e.getBooleanValue();
		}
		else if (e.matches("AuthorizationTokenType")) {
			if (e.isGet())
				return finishConnect();
			setTokenType(e.getValue());
		}
		else if (e.matches("WebServerResponse")) {
			if (e.isGet())
				return webServerResponse;
			webServerResponse = e.getValue();
		}
		else if (e.matches("WebServerFailedResponse")) {
			if (e.isGet())
				return webServerFailedResponse;
			webServerFailedResponse = e.getValue();
		}
		else if (e.matches("PollingInterval")) {
			if (e.isGet())
				return "" + pollingInterval;
			pollingInterval = e.getIntValue();
		}
		else if (e.matches("BrowserResponseTimeout")) {
			if (e.isGet())
				return "" + browserResponseTimeout;
			browserResponseTimeout = e.getIntValue();
		}
		else if (e.matches("DeviceUserCode") && e.isGet()) {
			return getResponseParam("user_code");
		}
		else if (e.matches("TokenInfoURL")) {
			if (e.isGet())
				return "" + tokenInfoUrl;
			tokenInfoUrl = e.getRawValue();
		}
		else if (e.matches("ValidateToken")) {
			validateToken();
		}
		else if (e.matches("TokenInfoFieldCount")) {
			if (e.isGet())
				return "" + tokenInfoFieldNames.size();
		}
		else if (e.matches("TokenInfoFieldName")) {
			if (e.isGet())
				return "" + tokenInfoFieldNames.get(e.getIndex());
		}
		else if (e.matches("TokenInfoFieldValue")) {
			if (e.isGet())
				return "" + tokenInfoFieldValues.get(e.getIndex());
		}
		else if (e.matches("WebServerUseSSL")) {
			if (e.isGet())
				return "" + webServerUseSsl;
			webServerUseSsl = e.getBooleanValue();
		}
		else if (e.matches("WebServerSSLCertStoreType")) {
			if (e.isGet())
				return "" + sslCertStoreType;
			sslCertStoreType = e.getIntValue();
		}
		else if (e.matches("WebServerSSLCertStore")) {
			if (e.isGet())
				return sslCertStore;
			sslCertStore = e.getValue();
		}
		else if (e.matches("WebServerSSLCertStorePassword")) {
			if (e.isGet())
				return sslCertStorePassword;
			sslCertStorePassword = e.getValue();
		}
		else if (e.matches("WebServerSSLCertSubject")) {
			if (e.isGet())
				return sslCertSubject;
			sslCertSubject = e.getValue();
		}
		else if (e.matches("JWTCertStoreType")) {
			if (e.isGet())
				return "" + jwtCertStoreType;
			jwtCertStoreType = e.getIntValue();
		}
		else if (e.matches("JWTCertStore")) {
			if (e.isGet())
				return jwtCertStore;
			jwtCertStore = e.getValue();
		}
		else if (e.matches("JWTCertStorePassword")) {
			if (e.isGet())
				return jwtCertStorePassword;
			jwtCertStorePassword = e.getValue();
		}
		else if (e.matches("JWTCertSubject")) {
			if (e.isGet())
				return jwtCertSubject;
			jwtCertSubject = e.getValue();
		}
		else if (e.matches("JWTIssuer")) {
			if (e.isGet())
				return jwtIssuer;
			jwtIssuer = e.getValue();
		}
		else if (e.matches("JWTAudience")) {
			if (e.isGet())
				return jwtAudience;
			jwtAudience = e.getValue();
		}
		else if (e.matches("JWTSubject")) {
			if (e.isGet())
				return jwtSubject;
			jwtSubject = e.getValue();
		}
		else if (e.matches("JWTSignatureAlgorithm")) {
			if (e.isGet())
				return getSignatureAlgorithm();
			setSignatureAlgorithm(e.getValue());
		}
		else if (e.matches("JWTValidityTime")) {
			if (e.isGet())
				return "" + jwtValidityTime;
			jwtValidityTime = e.getIntValue();
		}
		else if (e.matches("JWTJSONKey")) {
			if (e.isGet())
				return notifyConnected();
			setJwtJsonKey(e.getValue());
		}
		else if (e.matches("FormVarCount")) {
			if (e.isGet())
				return "" + formVarNames.size();
			// Truncating both lists to the same count keeps names and values paired.
			int i = e.getIntValue();
			formVarNames.truncate(i);
			formVarValues.truncate(i);
		}
		else if (e.matches("FormVarValue")) {
			int i = e.getIndex();
			// An index past the end returns an empty string and ignores a write.
			if (i >= formVarValues.size())
				return "";
			if (e.isGet())
				return formVarValues.get(i);
			formVarValues.set(i, e.getValue());
		}
		else if (e.matches("FormVarName")) {
			int i = e.getIndex();
			if (i >= formVarNames.size())
				return "";
			if (e.isGet())
				return formVarNames.get(i);
			formVarNames.set(i, e.getValue());
		}
		else if (e.matches("Office365Resource")) {
			if (e.isGet())
				return getOffice365Resource();
			setOffice365Resource(e.getValue());
		}
		else if (e.matches("Office365ServiceCapability")) {
			if (e.isGet())
				return office365Capability;
			office365Capability = e.getValue();
		}
		else if (e.matches("Office365ServiceAPIVersion")) {
			if (e.isGet())
				return office365ApiVersion;
			office365ApiVersion = e.getValue();
		}
		else if (e.matches("Office365ServiceEndpoint")) {
			if (e.isGet())
				return office365EndpointUri;
		}
		else if (e.matches("GrantType")) {
			if (e.isGet())
				return StringUtil.valueOf(grantType);
			grantType = e.getIntValue();
			// Out-of-range values fall back to 0; for example, 7 becomes 0.
			if (grantType < 0 || grantType > 3)
				grantType = 0;
		}
		else {
			return super.getOrSetProperty(e);
		}
		return "";
	}


	private String office365Capability = "";
	private String office365ApiVersion = "";
	private String office365EndpointUri = "";


	/**
	 * The finally block runs even when the action throws. On the owner thread it processes any
	 * request the web server thread has handed over and is waiting on.
	 */
	@Override
	public void executeAction(int action) throws ApiException {
		try {
			super.executeAction(action);
		} finally {
			// a request handed over by the web server thread is processed on the owner thread
			if (ThreadUtil.currentThread() == masterThread && !responseBuffer2.isProcessed())
				responseBuffer2.process();
		}
	}


	/**
	 * Runs on the server thread: it wakes the owner thread, then waits in 20 ms steps until
	 * responseBuffer2 reports the request processed.
	 */
	private void waitForRequestProcessed() {
		synchronized (lock) {
			ThreadUtil.notifyLock(lock);
			while (!responseBuffer2.isProcessed())
				ThreadUtil.waitLock(lock, 20);
			ThreadUtil.notifyLock(lock);
		}
	}


	/**
	 * Calls from another thread are posted to responseBuffer2 and block until the owner thread
	 * handles them. On the owner thread the redirect is parsed: code flows keep the first code
	 * pair, while the implicit flow stores every pair as a reply field and captures any
	 * access_token.
	 */
	void handleWebRequest(String connectionId, String request) {
		if (masterThread != null && ThreadUtil.currentThread() != masterThread) {
			responseBuffer2.post(connectionId, request);
			waitForRequestProcessed();
		} else {
			String path = request;
			String query = "";
			// The index must be above 0, so a request starting with ? is kept whole as the path.
			int indexOf = request.indexOf("?");
			if (indexOf > 0) {
				path = request.substring(0, indexOf);
				query = request.substring(indexOf + 1);
			}
			boolean authorized = false;
			StringRecordList pairs = new StringRecordList();
			splitInto(query, "&", pairs);
			if (!isGrantType(1)) {
				StringRecordList pair = new StringRecordList();
				for (int k = 0; k < pairs.size(); k++) {
					pair.clear();
					splitInto(pairs.get(k), "=", pair);
					// Only pairs that split into exactly two parts are considered, and the code
					// value is URL-decoded before it is stored.
					if (pair.size() == 2 && logHeader(pair.get(0), "code")) {
						authCode = StringUtil.urlDecode(pair.get(1));
						authorized = true;
						break;
					}
				}
			} else {
				StringRecordList pair = new StringRecordList();
				for (int k = 0; k < pairs.size(); k++) {
					pair.clear();
					splitInto(pairs.get(k), "=", pair);
					if (pair.size() == 2) {
						pair.set(1, StringUtil.urlDecode(pair.get(1)));
						params.add(new OAuthParam(pair.get(0), pair.get(1), false));
						String name = pair.get(0).toLowerCase();
						if (name.equals("access_token")) {
							configureProxy(pair.get(1));
							authorized = true;
						} else if (name.equals("refresh_token")) {
							parseNtlmChallenge(pair.get(1));
						} else if (name.equals("token_type")) {
							setTokenType(pair.get(1));
						} else if (name.equals("expires_in")) {
							setExpiresIn(pair.get(1));
						}
					}
				}
			}
			boolean notFound = false;
			// Any path other than / gets a 404 and leaves capture on, so the flow keeps waiting
			// for the real redirect.
			if (path != null && !path.equals("/"))
				notFound = true;
			String[] headers = {"Content-Type: text/html\r\n"};
			String[] body = {authorized ? webServerResponse : webServerFailedResponse};
			if (notFound) {
				headers[0] = "HTTP/1.1 404 Not Found\r\nConnection: Close\r\n";
				body[0] = "Not Found";
			}
			// The listener may replace the header block and body through the one-element arrays.
			fireReturnUrl(path, query, headers, body);
			// Normalizes the header block: it adds a 200 status line when none is present, a final
			// CRLF and a Content-Length taken from the body's character count. For example, the
			// default Content-Type line becomes a status line, that line and Content-Length.
			String head = headers[0];
			if (!head.startsWith("HTTP/"))
				head = "HTTP/1.1 200 OK\r\n" + head;
			if (!head.endsWith("\r\n"))
				head = head + "\r\n";
			if (head.indexOf("Content-Length") < 0)
				head = head + "Content-Length: " + body[0].length() + "\r\n";
			String response = head + "\r\n" + body[0];
			webServer.send(connectionId, ByteUtils.toBytes(response));
			webServer.closeConnection((Object) connectionId);
			// Only a request for the root path ends the capture and interrupts the server's event
			// wait.
			if (!notFound) {
				webServer.setCaptureEnabled(false);
				webServer.interrupt();
			}
		}
	}


	public void fireReturnUrl(String urlPath, String query, String[] headers, String[] body) {
		if (listener6 != null)
			listener6.sendProcedure(urlPath, query, headers, body);
	}


	/**
	 * Lets the listener change the authorization URL and the browser command before the browser is
	 * opened.
	 */
	public void notifyHeaders(String[] url, String[] command) {
		if (listener6 != null)
			listener6.sendBatch(url, command);
	}


	@Override
	public void fireConnected(int statusCode, String description) {
		if (listener6 != null)
			listener6.setStringByIndex(statusCode, description);
	}


	@Override
	public void fireConnectionStatus(String event, int statusCode, String description, String detail) {
		if (listener6 != null)
			listener6.setIntByName(event, statusCode, description);
	}


	@Override
	public void fireRedirect(String certInfo, boolean[] accept) {
		if (listener6 != null)
			listener6.setBooleanArray(certInfo, accept);
	}


	@Override
	public void fireDisconnected(int statusCode, String description) {
		// The superclass handler runs before the listener is notified.
		super.fireDisconnected(statusCode, description);
		if (listener6 != null)
			listener6.setIndexedString(statusCode, description);
	}


	@Override
	public void fireHeader(String field, String value) {
		if (listener6 != null)
			listener6.setNamedString(field, value);
	}


	@Override
	public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
		if (listener6 != null)
			listener6.setColumnInfo(name, value, expires, domain, path, secure);
	}


	@Override
	public void fireEndTransfer(int direction) {
		// Only direction 1 is forwarded; the two transfer callbacks below use the same filter.
		if (direction == 1 && listener6 != null)
			listener6.setStatus(direction);
	}


	@Override
	public void fireTransferProgress(int direction, long bytesTransferred, int percentDone, byte[] text) {
		if (direction == 1 && listener6 != null)
			listener6.setBlob(direction, bytesTransferred, percentDone, text);
	}


	@Override
	public void fireStartTransfer(int direction) {
		if (direction == 1 && listener6 != null)
			listener6.setLength(direction);
	}


	@Override
	public void fireError(int code, String description) {
		if (listener6 != null)
			listener6.setMessage(code, description);
	}


	@Override
	public void fireStatus(String httpVersion, int statusCode, String description) {
		if (listener6 != null)
			listener6.setIntValue(httpVersion, statusCode, description);
	}


	@Override
	public void fireLog(int logLevel, String message, String logType) {
		if (listener6 != null)
			listener6.setLabeledValue(logLevel, message, logType);
	}


}
