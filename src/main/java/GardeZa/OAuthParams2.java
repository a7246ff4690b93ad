/*
 * Mutable holder for OAuth, JWT, certificate, firewall and proxy settings, filled by the static
 * factories fromSettings and fromConfig. Each factory reads values under fixed lowercase keys and
 * passes them through the matching setter. Most setters for the authorization and JWT strings turn
 * null into the empty string, setVersion turns null into "1.0", and the map setters turn null into
 * a new Hashtable. The firewall, proxy, certificate, log and message setters store their value
 * unchanged, null included. Getters hand back the stored objects themselves, so a returned map can
 * be changed in place.
 */
package GardeZa;

import java.util.Hashtable;

// Internal class used for passing OAuth connection properties.
public class OAuthParams2
{

	/**
	 * Codes kept in signMethod. signMethod starts at 0, so HMAC-SHA1 applies until a setter
	 * chooses otherwise.
	 */
	public static final int SIGN_HMAC_SHA1 = 0;
	public static final int SIGN_RSA_SHA1 = 1;
	public static final int SIGN_PLAINTEXT = 2;

	/**
	 * Starting value for most string fields and the value their setters store in place of null.
	 */
	public static final String EMPTY_STRING = "";
	/**
	 * setJwtSignatureAlgorithm stores JWT_RS256 when it is given RSA_SHA256_NAME in any letter
	 * case.
	 */
	public static final String JWT_RS256 = "RS256";
	public static final String RSA_SHA256_NAME = "RSA-SHA256";

	// Authorization settings
	private String accessTokenUrl = EMPTY_STRING;
	private String requestTokenUrl = EMPTY_STRING;
	private String authorizeUrl = EMPTY_STRING;
	private String verifier = EMPTY_STRING;
	/**
	 * Starts at "1.0", and setVersion restores "1.0" when given null rather than storing an empty
	 * string.
	 */
	private String version = "1.0";
	private String user = EMPTY_STRING;
	private String password = EMPTY_STRING;
	private String scope = EMPTY_STRING;
	private String clientId = EMPTY_STRING;
	private String clientSecret = EMPTY_STRING;
	private String callbackUrl = EMPTY_STRING;
	private String token = EMPTY_STRING;
	private String tokenSecret = EMPTY_STRING;
	private boolean oauthUseJwt = false;
	private String jwtIssuer = EMPTY_STRING;
	private String jwtSubject = EMPTY_STRING;
	private String jwtAudience = EMPTY_STRING;
	private String jwtScope = EMPTY_STRING;
	/**
	 * Starts at 0. fromConfig also falls back to 0 when its setting is missing or not numeric.
	 */
	private int jwtCertStoreType = 0;
	private String jwtCertStore = EMPTY_STRING;
	private String jwtCertStorePassword = EMPTY_STRING;
	private String jwtCertSubject = EMPTY_STRING;
	private String jwtSignatureAlgorithm = EMPTY_STRING;
	/**
	 * Starts at 3600, the same default both factories pass to StringUtil.toInt. No unit is applied
	 * in this class.
	 */
	private int jwtValidityTime = 3600;
	private int signMethod = 0;
	private String grantType = "";
	private String postData = "";
	/**
	 * Both factories replace this table with the settings matching "param:*" and may then add a
	 * "state" entry to it.
	 */
	private Hashtable parameters = new Hashtable();
	private Hashtable requestHeaders = new Hashtable();
	private Hashtable responseHeaders = new Hashtable();
	/**
	 * Declared with String type arguments but held through the raw Hashtable type, so the compiler
	 * does not check what is put in.
	 */
	private Hashtable sessionParams = new Hashtable<String, String>();
	private Hashtable additionalParams = new Hashtable<String, String>();
	private Hashtable tokenParams = new Hashtable();
	private String authorizationCode = "";
	/**
	 * Default messages. setSuccessMessage and setFailureMessage store whatever they are given,
	 * null included.
	 */
	private String successMessage = "OAuth Authorization Successful!";
	private String failureMessage = "OAuth Authorization Failed!";
	private String otherOptions = "";
	private String refreshToken = "";
	private String logFile = "";
	private String verbosity = "";
	/**
	 * Stays -1 until setResponseCode is called. Neither factory sets it.
	 */
	private int responseCode = -1;
	/**
	 * Only fromSettings and setSettings assign this. An object from fromConfig keeps null here.
	 */
	private TableAccessor settings;
	/**
	 * The certificate fields start as null rather than the empty string, and their setters do not
	 * substitute a value.
	 */
	private byte[] certificateBytes;
	private String certAlias;
	private String certPath;
	private String certPassphrase;
	private String certKeyId;


	// Browser settings
	private String launchBrowserCmd = "";

	/**
	 * Kept as a primitive while its accessors take and return Boolean, so each call boxes or
	 * unboxes the value.
	 */
	private boolean hideRequestFromLog = false;

	// Session Settings
	private String sessionId = "";

	// Web server
	private String redirectUrl = "";
	/**
	 * Starts at 120. Only fromSettings reads a "webservertimeout" setting, with the same fallback,
	 * so fromConfig leaves 120 in place.
	 */
	private int webServerTimeout = 120;

	// SSL
	private String sslCert = "";

	// Firewall
	private String firewallServer = "";
	private String firewallType = "";
	private String firewallUser = "";
	private String firewallPassword = "";
	private String firewallPort = "";

	// Proxy
	private String proxyAuto = "";
	private String proxyAuthScheme = "";
	private String proxySslType = "";
	private String proxyServer = "";
	private String proxyUser = "";
	private String proxyPassword = "";
	private String proxyPort = "";
	private String recordToFile="";
	/**
	 * Separate from hideRequestFromLog and not set by either factory; only setRequestHidden
	 * changes it.
	 */
	private boolean requestHidden = false;


	public String getSessionId()
	{
		return this.sessionId;
	}

	/**
	 * Unlike most setters here, null is stored as given.
	 */
	public void setSessionId(String newValue)
	{
		this.sessionId = newValue;
	}

	public String getAccessTokenUrl()
	{
		return this.accessTokenUrl;
	}

	/**
	 * Replacing null with the empty string means getAccessTokenUrl never returns null, since the
	 * field starts empty and only this setter assigns it. The other string setters of this form
	 * follow the same rule.
	 */
	public void setAccessTokenUrl(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.accessTokenUrl = newValue;
	}

	public String getRequestTokenUrl()
	{
		return this.requestTokenUrl;
	}

	public void setRequestTokenUrl(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.requestTokenUrl = newValue;
	}

	public String getAuthorizeUrl()
	{
		return this.authorizeUrl;
	}

	public void setAuthorizeUrl(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.authorizeUrl = newValue;
	}

	public String getVerifier()
	{
		return this.verifier;
	}

	public void setVerifier(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.verifier = newValue;
	}

	public String getVersion()
	{
		return this.version;
	}

	/**
	 * Null restores the "1.0" default. Any other value, the empty string included, is stored
	 * unchanged.
	 */
	public void setVersion(String newValue)
	{
		if (newValue == null)
		{
			newValue = "1.0";
		}
		this.version = newValue;
	}

	public void setUser(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.user = newValue;
	}

	public String getUser()
	{
		return this.user;
	}

	public void setPassword(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.password = newValue;
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setScope(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.scope = newValue;
	}

	public String getScope()
	{
		return this.scope;
	}

	public String getClientId()
	{
		return this.clientId;
	}

	public void setClientId(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.clientId = newValue;
	}

	public String getClientSecret()
	{
		return this.clientSecret;
	}

	public void setClientSecret(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.clientSecret = newValue;
	}

	public String getLaunchBrowserCmd()
	{
		return this.launchBrowserCmd;
	}

	public void setLaunchBrowserCmd(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.launchBrowserCmd = newValue;
	}


	public String getCallbackUrl()
	{
		return this.callbackUrl;
	}

	public void setCallbackUrl(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.callbackUrl = newValue;
	}

	public String getToken()
	{
		return this.token;
	}

	public void setToken(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.token = newValue;
	}

	public String getTokenSecret()
	{
		return this.tokenSecret;
	}

	public void setTokenSecret(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.tokenSecret = newValue;
	}

	public int getSignMethod()
	{
		return this.signMethod;
	}

	/**
	 * Any int is accepted, including values other than the three sign codes.
	 */
	public void setSignMethod(int newValue)
	{
		this.signMethod = newValue;
	}

	/**
	 * Matching ignores case: "rsa-sha1" becomes "RSA-SHA1" and selects SIGN_RSA_SHA1. A null,
	 * empty or unrecognized name leaves signMethod as it was, so the default HMAC-SHA1 code
	 * survives a missing setting.
	 */
	public void setSignMethodByName(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		if (!StringUtil.isNullOrEmpty(newValue))
		{
			newValue = newValue.toUpperCase();
			if (newValue.equals("HMAC-SHA1"))
			{
				this.signMethod = SIGN_HMAC_SHA1;
			}
			else if (newValue.equals("RSA-SHA1"))
			{
				this.signMethod = SIGN_RSA_SHA1;
			}
			else if (newValue.equals("PLAINTEXT"))
			{
				this.signMethod = SIGN_PLAINTEXT;
			}
		}
	}

	public String getGrantType()
	{
		return this.grantType;
	}

	public void setGrantType(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.grantType = newValue;
	}

	public String getPostData()
	{
		return this.postData;
	}

	public void setPostData(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		this.postData = newValue;
	}

	public String getRedirectUrl()
	{
		return redirectUrl;
	}

	public void setRedirectUrl(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		redirectUrl = newValue;
	}

	/**
	 * Returns the live table, so puts made by a caller change this object. The factories rely on
	 * this to add "state".
	 */
	public Hashtable getParameters()
	{
		return this.parameters;
	}

	/**
	 * The given table is stored itself, not copied, and null becomes a new empty table. The other
	 * Hashtable setters work the same way.
	 */
	public void setParameters(Hashtable newValue)
	{
		if (newValue == null)
		{
			newValue = new Hashtable();
		}
		this.parameters = newValue;
	}

	public void setRequestHeaders(Hashtable newValue)
	{
		if (newValue == null)
		{
			newValue = new Hashtable();
		}
		this.requestHeaders = newValue;
	}

	public Hashtable getRequestHeaders()
	{
		return this.requestHeaders;
	}

	public Hashtable getResponseHeaders()
	{
		return this.responseHeaders;
	}

	public void setResponseHeaders(Hashtable newValue)
	{
		if (newValue == null)
		{
			newValue = new Hashtable();
		}
		this.responseHeaders = newValue;
	}

	public void setRequestHidden(boolean newValue)
	{
		this.requestHidden = newValue;
	}

	public boolean isRequestHidden()
	{
		return this.requestHidden;
	}

	public Hashtable getTokenParams()
	{
		return tokenParams;
	}

	public void setTokenParams(Hashtable newValue)
	{
		if (newValue == null)
		{
			newValue = new Hashtable();
		}
		tokenParams = newValue;
	}

	public String getAuthorizationCode()
	{
		return authorizationCode;
	}

	public void setAuthorizationCode(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		authorizationCode = newValue;
	}

	public boolean getOauthUseJwt()
	{
		return oauthUseJwt;
	}

	public void setOauthUseJwt(boolean newValue)
	{
		this.oauthUseJwt = newValue;
	}

	public String getJwtIssuer()
	{
		return jwtIssuer;
	}

	public void setJwtIssuer(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		jwtIssuer = newValue;
	}

	public String getJwtSubject()
	{
		return jwtSubject;
	}

	public void setJwtSubject(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		jwtSubject = newValue;
	}

	public String getJwtAudience()
	{
		return jwtAudience;
	}

	public void setJwtAudience(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		jwtAudience = newValue;
	}

	public String getJwtScope()
	{
		return jwtScope;
	}

	public void setJwtScope(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		jwtScope = newValue;
	}

	public String getJwtSignatureAlgorithm()
	{
		return jwtSignatureAlgorithm;
	}

	/**
	 * Upper-casing is applied to every value, so "rsa-sha256" becomes "RS256", "hs256" becomes
	 * "HS256", and null becomes the empty string.
	 */
	public void setJwtSignatureAlgorithm(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		newValue = newValue.toUpperCase();
		if (newValue.equals(RSA_SHA256_NAME))
		{
			jwtSignatureAlgorithm = JWT_RS256;
		}
		else
		{
			jwtSignatureAlgorithm = newValue;
		}
	}

	public int getJwtValidityTime()
	{
		return jwtValidityTime;
	}

	public void setJwtValidityTime(int newValue)
	{
		jwtValidityTime = newValue;
	}

	public String getJwtCertStore()
	{
		return jwtCertStore;
	}

	public void setJwtCertStore(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		jwtCertStore = newValue;
	}

	public int getJwtCertStoreType()
	{
		return jwtCertStoreType;
	}

	public void setJwtCertStoreType(int newValue)
	{
		jwtCertStoreType = newValue;
	}

	public String getJwtCertStorePassword()
	{
		return jwtCertStorePassword;
	}

	/**
	 * The name is parsed before the null test, so StringUtil.parseCertStoreType also receives
	 * null. A null name then returns with the type unchanged, a parse result of -1 throws an
	 * ApiException2 through ExceptionFactory, and any other result is stored.
	 */
	public void setJwtCertStoreTypeByName(String newValue)
		throws ApiException2
	{
		int newCertStoreType = StringUtil.parseCertStoreType(newValue);
		if (newValue == null)
		{
			return;
		}
		if (newCertStoreType == -1)
		{
			throw ExceptionFactory.create("OAuthContextException",
				"The OAuthJWTCertType value '" + newValue + "' is invalid.", new Object[0]);
		}
		setJwtCertStoreType(newCertStoreType);
	}

	public void setJwtCertStorePassword(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		jwtCertStorePassword = newValue;
	}

	public String getJwtCertSubject()
	{
		return jwtCertSubject;
	}

	public void setJwtCertSubject(String newValue)
	{
		if (newValue == null)
		{
			newValue = EMPTY_STRING;
		}
		jwtCertSubject = newValue;
	}

	public String getSuccessMessage()
	{
		return successMessage;
	}

	/**
	 * No null substitution, unlike the authorization setters above.
	 */
	public void setSuccessMessage(String newValue)
	{
		successMessage = newValue;
	}

	public String getFailureMessage()
	{
		return failureMessage;
	}

	public void setFailureMessage(String newValue)
	{
		failureMessage = newValue;
	}

	public String getOtherOptions()
	{
		return otherOptions;
	}

	/**
	 * otherOptions, refreshToken, logFile and verbosity are stored exactly as given, null
	 * included.
	 */
	public void setOtherOptions(String newValue)
	{
		this.otherOptions = newValue;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public void setRefreshToken(String newValue)
	{
		refreshToken = newValue;
	}

	public String getLogFile()
	{
		return logFile;
	}

	public void setLogFile(String newValue)
	{
		this.logFile = newValue;
	}

	public String getVerbosity()
	{
		return verbosity;
	}

	public void setVerbosity(String newValue)
	{
		this.verbosity = newValue;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int newValue)
	{
		this.responseCode = newValue;
	}


	public String getSslCert()
	{
		return sslCert;
	}

	/**
	 * The SSL, firewall and proxy setters below store the value as given, so a null from the
	 * settings source stays null.
	 */
	public void setSslCert(String value)
	{
		sslCert = value;
	}


	public String getFirewallServer()
	{
		return firewallServer;
	}

	public void setFirewallServer(String value)
	{
		firewallServer = value;
	}

	public String getFirewallType()
	{
		return firewallType;
	}

	public void setFirewallType(String value)
	{
		firewallType = value;
	}

	public String getFirewallUser()
	{
		return firewallUser;
	}

	public void setFirewallUser(String value)
	{
		firewallUser = value;
	}

	public String getFirewallPassword()
	{
		return firewallPassword;
	}

	public void setFirewallPassword(String value)
	{
		firewallPassword = value;
	}

	public String getFirewallPort()
	{
		return firewallPort;
	}

	public void setFirewallPort(String value)
	{
		firewallPort = value;
	}


	public String getProxyAuto()
	{
		return proxyAuto;

	}

	public void setProxyAuto(String value)
	{
		proxyAuto = value;
	}

	public String getProxyAuthScheme()
	{
		return proxyAuthScheme;
	}

	public void setProxyAuthScheme(String value)
	{
		proxyAuthScheme = value;
	}

	public String getProxySslType()
	{
		return proxySslType;
	}

	public void setProxySslType(String value)
	{
		proxySslType = value;
	}

	public String getProxyServer()
	{
		return proxyServer;
	}

	public void setProxyServer(String value)
	{
		proxyServer = value;
	}

	public String getProxyUser()
	{
		return proxyUser;
	}

	public void setProxyUser(String value)
	{
		proxyUser = value;
	}

	public String getProxyPassword()
	{
		return proxyPassword;
	}

	public void setProxyPassword(String value)
	{
		proxyPassword = value;
	}

	public String getProxyPort()
	{
		return proxyPort;
	}

	public void setProxyPort(String value)
	{
		proxyPort = value;
	}

	public Boolean getHideRequestFromLog()
	{
		return hideRequestFromLog;
	}

	/**
	 * Passing null makes the unboxing assignment throw a NullPointerException, because the field
	 * is a primitive boolean.
	 */
	public void setHideRequestFromLog(Boolean newValue)
	{
		hideRequestFromLog = newValue;
	}

	public int getWebServerTimeout()
	{
		return webServerTimeout;
	}

	public void setWebServerTimeout(int value)
	{
		webServerTimeout = value;
	}

	public String getRecordToFile()
	{
		return recordToFile;
	}

	public void setRecordToFile(String value)
	{
		recordToFile = value;
	}

	public String getCertAlias()
	{
		return certAlias;
	}

	public void setCertAlias(String value)
	{
		certAlias = value;
	}

	public String getCertPath()
	{
		return certPath;
	}

	public void setCertPath(String value)
	{
		certPath = value;
	}

	public String getCertPassphrase()
	{
		return certPassphrase;
	}

	public void setCertPassphrase(String value)
	{
		certPassphrase = value;
	}

	public String getCertKeyId()
	{
		return certKeyId;
	}

	public void setCertKeyId(String value)
	{
		certKeyId = value;
	}

	public Hashtable getSessionParams()
	{
		return sessionParams;
	}

	public void setSessionParams(Hashtable newValue)
	{
		if (newValue == null)
		{
			newValue = new Hashtable();
		}
		sessionParams = newValue;
	}

	public Hashtable getAdditionalParams()
	{
		return additionalParams;
	}

	public void setAdditionalParams(Hashtable newValue)
	{
		if (newValue == null)
		{
			newValue = new Hashtable();
		}
		additionalParams = newValue;
	}

	/**
	 * The array itself is returned and stored, so changes through either reference are shared.
	 */
	public byte[] getCertificateBytes() {
		return certificateBytes;
	}

	public void setCertificateBytes(byte[] certificateBytes) {
		this.certificateBytes = certificateBytes;
	}

	public TableAccessor getSettings() {
		return settings;
	}

	public void setSettings(TableAccessor settings) {
		this.settings = settings;
	}

	/**
	 * Builds a new instance by reading each key from settings through the setters above, then
	 * keeps settings itself. An invalid "jwt_cert_store_type" throws an ApiException2 partway
	 * through, and no object is returned.
	 */
	public static OAuthParams2 fromSettings(TableAccessor settings)
		throws ApiException2
	{
		OAuthParams2 oauthParams = new OAuthParams2();
		oauthParams.setAccessTokenUrl(settings.getSetting("access_token_url"));
		oauthParams.setVerifier(settings.getSetting("verifier"));
		oauthParams.setVersion(settings.getSetting("version"));
		oauthParams.setUser(settings.getSetting("user"));
		oauthParams.setPassword(settings.getSetting("password"));
		oauthParams.setScope(settings.getSetting("scope"));
		oauthParams.setClientId(settings.getSetting("client_id"));
		oauthParams.setClientSecret(settings.getSetting("client_secret"));
		oauthParams.setLaunchBrowserCmd(settings.getSetting("launch_browser_cmd"));
		oauthParams.setCallbackUrl(settings.getSetting("callback_url"));
		oauthParams.setToken(settings.getSetting("token"));
		oauthParams.setTokenSecret(settings.getSetting("token_secret"));
		oauthParams.setSignMethodByName(settings.getSetting("sign_method"));
		oauthParams.setGrantType(settings.getSetting("grant_type"));
		oauthParams.setPostData(settings.getSetting("post_data"));
		// The "param:*" matches come from the configuration returned by settings, not from
		// settings directly.
		oauthParams.setParameters(StringUtil.getMatchingSettings(settings.getConfiguration(), "param:*"));
		// A missing or empty "state" adds nothing. Otherwise its value goes into the parameters
		// table under "state".
		if (!StringUtil.isNullOrEmpty(settings.getSetting("state")))
		{
			// This runs after setParameters so that the replacement table does not drop the entry,
			// and it reads "state" a second time.
			oauthParams.getParameters().put("state", settings.getSetting("state"));
		}
		oauthParams.setAuthorizeUrl(settings.getSetting("authorize_url"));
		oauthParams.setRequestTokenUrl(settings.getSetting("request_token_url"));
		oauthParams.setOtherOptions(settings.getSetting("other_options"));
		oauthParams.setRefreshToken(settings.getSetting("refresh_token"));
		oauthParams.setLogFile(settings.getSetting("logfile"));
		oauthParams.setVerbosity(settings.getSetting("verbosity"));
		// Text that StringUtil.toBoolean cannot read as true falls back to false, and the result
		// is boxed for the Boolean setter.
		oauthParams
			.setHideRequestFromLog(Boolean.valueOf(StringUtil.toBoolean(settings.getSetting("hiderequestfromlogfile"), false)));
		oauthParams.setOauthUseJwt(StringUtil.toBoolean(settings.getSetting("oauth_use_jwt"), false));
		oauthParams.setJwtIssuer(settings.getSetting("jwt_issuer"));
		oauthParams.setJwtSubject(settings.getSetting("jwt_subject"));
		oauthParams.setJwtAudience(settings.getSetting("jwt_audience"));
		oauthParams.setJwtScope(settings.getSetting("jwt_scope"));
		oauthParams.setJwtSignatureAlgorithm(settings.getSetting("jwt_signature_algorithm"));
		// Here the store type is given by name and checked, while fromConfig reads it as a number
		// with a default of 0.
		oauthParams.setJwtCertStoreTypeByName(settings.getSetting("jwt_cert_store_type"));
		oauthParams.setJwtCertStore(settings.getSetting("jwt_cert_store"));
		oauthParams.setJwtCertStorePassword(settings.getSetting("jwt_cert_store_password"));
		oauthParams.setJwtCertSubject(settings.getSetting("jwt_cert_subject"));
		// A missing or non-numeric value gives 3600, and "120" for "webservertimeout" below is
		// read as 120.
		oauthParams.setJwtValidityTime(StringUtil.toInt(settings.getSetting("jwt_validity_time"), 3600));
		oauthParams.setWebServerTimeout(StringUtil.toInt(settings.getSetting("webservertimeout"), 120));
		oauthParams.setSslCert(settings.getSetting("SSLCert"));
		oauthParams.setFirewallServer(settings.getSetting("firewall_server"));
		oauthParams.setFirewallType(settings.getSetting("firewall_type"));
		oauthParams.setFirewallUser(settings.getSetting("firewall_user"));
		oauthParams.setFirewallPassword(settings.getSetting("firewall_password"));
		oauthParams.setFirewallPort(settings.getSetting("firewall_port"));
		oauthParams.setProxyAuto(settings.getSetting("proxy_auto"));
		oauthParams.setProxyAuthScheme(settings.getSetting("proxy_authscheme"));
		oauthParams.setProxySslType(settings.getSetting("proxy_ssltype"));
		oauthParams.setProxyServer(settings.getSetting("proxy_server"));
		oauthParams.setProxyUser(settings.getSetting("proxy_user"));
		oauthParams.setProxyPassword(settings.getSetting("proxy_password"));
		oauthParams.setProxyPort(settings.getSetting("proxy_port"));
		oauthParams.setRecordToFile(settings.getSetting("recordtofile"));
		// Keeping the source lets later code reach settings this class does not copy.
		oauthParams.setSettings(settings);
		return oauthParams;
	}

	/**
	 * Reads the same keys as fromSettings with three differences: the cert store type is parsed as
	 * an int defaulting to 0, "webservertimeout" is not read, and the settings reference is not
	 * kept.
	 */
	public static OAuthParams2 fromConfig(ConnectionSettings4 configurationSettings)
			throws ApiException2
	{
		OAuthParams2 oauthParams = new OAuthParams2();
		oauthParams.setAccessTokenUrl(configurationSettings.getSetting("access_token_url"));
		oauthParams.setVerifier(configurationSettings.getSetting("verifier"));
		oauthParams.setVersion(configurationSettings.getSetting("version"));
		oauthParams.setUser(configurationSettings.getSetting("user"));
		oauthParams.setPassword(configurationSettings.getSetting("password"));
		oauthParams.setScope(configurationSettings.getSetting("scope"));
		oauthParams.setClientId(configurationSettings.getSetting("client_id"));
		oauthParams.setClientSecret(configurationSettings.getSetting("client_secret"));
		oauthParams.setLaunchBrowserCmd(configurationSettings.getSetting("launch_browser_cmd"));
		oauthParams.setCallbackUrl(configurationSettings.getSetting("callback_url"));
		oauthParams.setToken(configurationSettings.getSetting("token"));
		oauthParams.setTokenSecret(configurationSettings.getSetting("token_secret"));
		oauthParams.setSignMethodByName(configurationSettings.getSetting("sign_method"));
		oauthParams.setGrantType(configurationSettings.getSetting("grant_type"));
		oauthParams.setPostData(configurationSettings.getSetting("post_data"));
		// The "param:*" matches are taken from configurationSettings itself.
		oauthParams.setParameters(StringUtil.getMatchingSettings(configurationSettings, "param:*"));
		if (!StringUtil.isNullOrEmpty(configurationSettings.getSetting("state"))) {
			oauthParams.getParameters().put("state", configurationSettings.getSetting("state"));
		}
		oauthParams.setAuthorizeUrl(configurationSettings.getSetting("authorize_url"));
		oauthParams.setRequestTokenUrl(configurationSettings.getSetting("request_token_url"));
		oauthParams.setOtherOptions(configurationSettings.getSetting("other_options"));
		oauthParams.setRefreshToken(configurationSettings.getSetting("refresh_token"));
		oauthParams.setLogFile(configurationSettings.getSetting("logfile"));
		oauthParams.setVerbosity(configurationSettings.getSetting("verbosity"));
		oauthParams
				.setHideRequestFromLog(Boolean.valueOf(StringUtil.toBoolean(configurationSettings.getSetting("hiderequestfromlogfile"), false)));
		oauthParams.setOauthUseJwt(StringUtil.toBoolean(configurationSettings.getSetting("oauth_use_jwt"), false));
		oauthParams.setJwtIssuer(configurationSettings.getSetting("jwt_issuer"));
		oauthParams.setJwtSubject(configurationSettings.getSetting("jwt_subject"));
		oauthParams.setJwtAudience(configurationSettings.getSetting("jwt_audience"));
		oauthParams.setJwtScope(configurationSettings.getSetting("jwt_scope"));
		oauthParams.setJwtSignatureAlgorithm(configurationSettings.getSetting("jwt_signature_algorithm"));
		// An unknown number is stored without the check that setJwtCertStoreTypeByName applies, so
		// fromConfig never throws for this key.
		oauthParams.setJwtCertStoreType(StringUtil.toInt(configurationSettings.getSetting("jwt_cert_store_type"), 0));
		oauthParams.setJwtCertStore(configurationSettings.getSetting("jwt_cert_store"));
		oauthParams.setJwtCertStorePassword(configurationSettings.getSetting("jwt_cert_store_password"));
		oauthParams.setJwtCertSubject(configurationSettings.getSetting("jwt_cert_subject"));
		oauthParams.setJwtValidityTime(StringUtil.toInt(configurationSettings.getSetting("jwt_validity_time"), 3600));
		oauthParams.setSslCert(configurationSettings.getSetting("SSLCert"));
		oauthParams.setFirewallServer(configurationSettings.getSetting("firewall_server"));
		oauthParams.setFirewallType(configurationSettings.getSetting("firewall_type"));
		oauthParams.setFirewallUser(configurationSettings.getSetting("firewall_user"));
		oauthParams.setFirewallPassword(configurationSettings.getSetting("firewall_password"));
		oauthParams.setFirewallPort(configurationSettings.getSetting("firewall_port"));
		oauthParams.setProxyAuto(configurationSettings.getSetting("proxy_auto"));
		oauthParams.setProxyAuthScheme(configurationSettings.getSetting("proxy_authscheme"));
		oauthParams.setProxySslType(configurationSettings.getSetting("proxy_ssltype"));
		oauthParams.setProxyServer(configurationSettings.getSetting("proxy_server"));
		oauthParams.setProxyUser(configurationSettings.getSetting("proxy_user"));
		oauthParams.setProxyPassword(configurationSettings.getSetting("proxy_password"));
		oauthParams.setProxyPort(configurationSettings.getSetting("proxy_port"));
		oauthParams.setRecordToFile(configurationSettings.getSetting("recordtofile"));
		return oauthParams;
	}
}
