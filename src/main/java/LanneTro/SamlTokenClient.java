package LanneTro;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

//
// This classes provides access to SAML
//
public class SamlTokenClient extends Directive implements ClientParams {

/// --------------------------------
/// Private members
/// --------------------------------

/// Offset applied to the second (expiry) timestamp.
private int clockSkew = 5;

/// SAML error code
private static int ERROR_CODE = 603;
/// Application URN
private String appUrn = "";  
/// Response xml
private String responseXml = ""; 
/// Assertion id
private String assertionId = "";  
/// Issue instant
private String issueInstant = "";  
/// Issuer name
private String issuer = "";  
/// Start of the validity period
private String notBefore = ""; 
/// End of the validity period
private String notOnOrAfter = "";  
/// User name from SAML token
private String subjectName = "";  
/// The SAML version
private int samlVersion; 
/// SAML version in string format
private String version; 
/// Federation mode
private int federationMode; 
/// Claims of the SAML token
private Vector claims; 

/// Signing credential
private CertificateInfo3 signingCredential;  
/// RST endpoint
private String rstEndpoint = ""; 
/// Application Id
private String appliesTo = "";  
/// SAML assertion
private String assertion = ""; 
/// X509 certificate
private CertificateInfo3 requestCredential;  
/// User realm
private String userRealm = ""; 
/// Decryped assertion
private String decryptedAssertion = ""; 
/// Binary token
private String binaryToken = ""; 

/// XML document used to parse the assertion
private XmlNode3 xmlDoc; 

/// Context passed at construction
private EventSource context;  
/// Determine if the decrypted assertion should be returned
private boolean decryptAssertion; 
/// Sso domain
private String ssoDomain; 

/// Raw requests processed
private StringBuffer rawRequest; 
/// Raw responses processed
private StringBuffer rawResponse; 

/// Name claim uri used to get Subjectname
private String nameClaimUri = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name"; 

/// Set by the owner while it applies the defaults
public boolean initializing = false;

/// Certificate the server must present
private CertificateInfo3 acceptServerCert = null;

/// Proxy settings, handed to the HTTP transport before each request
private ProxySettings proxy = new ProxySettings();

/// IDCRL parameters returned after visit rootdomain
private String idcrlType = "";
private String idcrlEndpoint = "";
private String idcrlRootDomain = "";
private String idcrlPolicy = "";

/// ------------------------------------------------------
/// constructor
/// ------------------------------------------------------

/**
* Construct a saml client.
*/
public SamlTokenClient(Object context, Object provider)
{
	super(context, provider);

	xmlDoc = new XmlNode3(this, provider);
	xmlDoc.setBuildDom(true);

	this.context = (EventSource)context;
	claims = new Vector();

	samlVersion = 0;
	setTransferredRequestEnabled(true);
}

/// ------------------------------------------------------
/// public properties
/// ------------------------------------------------------

/**
* Gets the app urn or target address of the relying party.
*/
public String shouldSendBody()
{
	return appUrn;
}

/**
* Sets the target relying party.
*/
public void maskPassword(String Value)
{
	appUrn = Value;
}

/**
* Gets the cached rawXml response or decrypted assertion if available.
*/
public String getResponseXml()
{
	// With DecryptAssertion on, an unencrypted response returns the same text as responseXml.
	return decryptAssertion ? decryptedAssertion : responseXml;
}


/**
* Internalize rawXml response.
*/
public void setResponseXml(String Value)
{
	responseXml = Value;
	// Parsing appends claims, so the old claims and the old subject name are cleared first.
	// Decryption must come before parsing, which reads decryptedAssertion. The credential step
	// runs last because it uses the samlVersion that parsing sets.
	claims.clear();
	subjectName = "";
	decryptAssertionIfNeeded();
	parseAssertion();
	obtainRequestCredential();
}

/**
* Gets the assertion ID.
*/
public String createProxy()
{
	return assertionId;
}

/**
* Sets the assertion ID.
*/
public void setAssertionId(String Value)
{
	assertionId = Value;
}


/**
* Gets the issue instant of assertion.
*/
public String checkResponseStatus()
{
	return issueInstant;
}

/**
* Sets the issue instant of assertion.
*/
public void setIssueInstant(String Value)
{
	issueInstant = Value;
}

/**
* Gets the issuer of assertion.
*/
public String endChunkOrBody()
{
	return issuer;
}

/**
* Sets the issuer of assertion.
*/
public void setIssuer(String Value)
{
	issuer = Value;
}

/**
* Gets the start of the validity period.
*/
public String getLocalFileSize()
{
	return notBefore;
}

/**
* Sets the start of the validity period.
*/
public void setNotBefore(String Value)
{
	notBefore = Value;
}

/**
* Gets the expiration time of the token.
*/
public String resetRequestFields()
{
	return notOnOrAfter;
}

/**
* Sets the expiration time of the token.
*/
public void setNotOnOrAfter(String Value)
{
	notOnOrAfter = Value;
}

/**
* Gets the username from the SAML token.
*/
public String resetInflater()
{
	return subjectName;
}

/**
* Gets the SAML version of the token.
*/
public int applyProxyAuth()
{
	return samlVersion;
}

/**
* Sets the SAML version of the token.
*/
public void handleRedirect(int Value)
{
	samlVersion = Value;
}

/**
* federation process mode, indicates which federation process will be applied.
*/
public int buildSpnegoToken()
{
	return federationMode;
}
public void setFederationMode(int value)
{
	federationMode = value;

	// Modes 0 and 1 set identical endpoints, and any other mode clears them. Endpoints set before
	// this call are overwritten, so the mode must be set first.
	switch(federationMode)
	{
		case 0: 
			setUserRealm("https://login.microsoftonline.com/GetUserRealm.srf");
			setRstEndpoint("https://login.microsoftonline.com/RST2.srf");
			setAppliesTo("urn:federation:MicrosoftOnline");
			break;

		case 1: 
			setUserRealm("https://login.microsoftonline.com/GetUserRealm.srf");
			setRstEndpoint("https://login.microsoftonline.com/RST2.srf");
			setAppliesTo("urn:federation:MicrosoftOnline");
			break;

		default:
			setUserRealm("");
			setRstEndpoint("");
			setAppliesTo("");
			break;    
	}
}


/**
* Claims from SAML token.
*/
public Vector getClaims()
{
	return claims;
}

/**
* Get certificate info.
*/
public CertificateInfo3 getSigningCredential()
{
	return signingCredential;
}

/**
* Set certificate info.
*/
public void setSigningCredential(CertificateInfo3 Value)
{
	signingCredential = Value;
}



/**
* RST endpoint.
*/
public String getRstEndpoint()
{
	return rstEndpoint;
}
public void setRstEndpoint(String Value)
{
	rstEndpoint = Value;
}

/**
* AppliesTo
*/
public String getAppliesTo()
{
	return appliesTo ;
}
public void setAppliesTo(String Value)
{
	appliesTo = Value;
}

/**
* Assertion.
*/
public String getAssertion()
{
	return assertion;
}
public void setAssertion(String Value)
{
	assertion = Value;
}

/**
* Certificate info.
*/
public CertificateInfo3 getRequestCredential()
{
	return requestCredential;
}
public void setRequestCredential(CertificateInfo3 Value)
{
	requestCredential = Value;
}

/**
* User realm.
*/
public String getUserRealm()
{
	return userRealm;
}
public void setUserRealm(String Value)
{
	userRealm = Value;
}

/**
* Request a SAML token.
*/
public void acquireAssertion()
{
// Reset raw request/response 
resetRawBuffers();

String localSts = resolveAssertion();
// Without an STS address no request can be built, so this fails with ERROR_CODE.
if (StringUtil3.isNullOrEmpty(localSts)) throw new ConfigException(ERROR_CODE, "Cannot obtain assertion: LocalSTS must be specified.");


String appliesTo = getAppliesTo();
// An empty AppliesTo falls back to the application URN.
if (StringUtil3.isNullOrEmpty(appliesTo)) appliesTo = shouldSendBody();


String reqXml = TokenBuilder.buildIssueRequest(formatTimestamps(), getAuthUser(),
getAuthPassword(), appliesTo, localSts, applyProxyAuth());

    
String postUrl = localSts;
String responseXml = postSoapRequest(postUrl, reqXml, "");
    
// Store the response for parsing
setResponseXml(extractRequestedToken(responseXml));
}

/**
* Request a binary security token.
*/
public void acquireBinaryToken()
{
// Reset raw request/response 
resetRawBuffers();

String localSts = resolveAssertion();
String appliesTo = getAppliesTo();
if (StringUtil3.isNullOrEmpty(appliesTo)) appliesTo = shouldSendBody();
String rstUrl = getRstEndpoint();
// For mode 1 this can throw before any token request is sent.
String appUrn = getAppliesToUrn();

String btoken = requestSecurityToken(getAuthUser(), getAuthPassword(), 
rstUrl, localSts, appUrn, appliesTo);
setBinaryToken(btoken);
}

/**
* Load the saml token response.
*/
public void loadResponse(String responseXml)
{
setResponseXml(responseXml);
}

/**
* Returned decryped assertion/xml, if decryption is applied.
*/
public String getDecryptedAssertion()
{
return decryptedAssertion;
}

/**
* Options, directives, settings.
*/
@Override
protected String handleConfig(ConfigOption option) throws ServiceException  
{
if (option.is("DecryptAssertion"))
{
if (option.isQuery()) return decryptAssertion + "";
decryptAssertion = option.getBoolean();
return "";
}
else if (option.is("RawRequest"))
{
if (option.isQuery()) return rawRequest.toString();
return "";
}
else if (option.is("RawResponse"))
{
if (option.isQuery()) return rawResponse.toString();
return "";
}

else if (option.is("UserRealm"))
{
if (option.isQuery()) return getUserRealm() + "";
setUserRealm(option.getRawValue());
return "";
}

else if (option.is("SSODomain"))
{
if (option.isQuery()) return ssoDomain;
ssoDomain = option.getRawValue();
return "";
}

else if (option.is("IDCRL_Type"))
{
// The IDCRL values are read-only here; they come only from parseIdcrlHeaders, and a set is
// ignored.
if (option.isQuery()) return idcrlType + "";
return "";
}

else if (option.is("IDCRL_EndPoint"))
{
if (option.isQuery()) return idcrlEndpoint + "";
return "";
}

else if (option.is("IDCRL_RootDomain"))
{
if (option.isQuery()) return idcrlRootDomain + "";
return "";
}

else if (option.is("IDCRL_Policy"))
{
if (option.isQuery()) return idcrlPolicy + "";
return "";
}

else if (option.is("SPOnlineCookie"))
{
// Any access to this option, query or set, makes a network request.
return fetchSpOnlineCookie();
}

return super.handleConfig(option);
}


/**
* Binary token obtained from the token service.
*/
public String getBinaryToken()
{
return binaryToken;
}

public void setBinaryToken(String Value)
{
binaryToken = Value;
}

/**
* Whether the decrypted assertion is returned (DecryptAssertion).
*/
public void setDefaults(boolean Value)
{
decryptAssertion = Value;
}

/**
* The SAML version of the parsed assertion, in string format.
*/
public String getDefaultTrustManager()
{
return version;
}

/**
* The IDCRL type: read from the server's IDCRL headers, or set.
*/
public String getIdcrlType()
{
return idcrlType;
}

public void setPrivateKeyPath(String Value)
{
idcrlType = Value;
}

/**
* The claim uri whose value is the subject name.
*/
public String getNameClaimUri()
{
return nameClaimUri;
}

public void setConfigDirectory(String Value)
{
nameClaimUri = Value;
}

/**
* The SSL client certificate.
*/
public CertificateInfo3 getClientCredential()
{
return getSslCert();
}

public void setSigningCert(CertificateInfo3 Value)
{
setSslCert(Value);
}

/**
* The certificate the server must present (SSLAcceptServerCert).
*/
public CertificateInfo3 getTrustCredential()
{
return getSslAcceptServerCert();
}

public void setServerCert(CertificateInfo3 Value)
{
acceptServerCert = Value;
}

/**
* The server certificate check reads the certificate set here.
*/
@Override
public CertificateInfo3 getSslAcceptServerCert()
{
// A certificate set on this client takes precedence over the base setting.
return acceptServerCert != null ? acceptServerCert : super.getSslAcceptServerCert();
}

/**
* The certificate the server presented.
*/
public CertificateInfo3 getRootCredential()
{
return getSslServerCertificate();
}

/**
* The proxy settings; null uses no proxy.
*/
public ProxySettings getProxySettings()
{
return proxy;
}

public void setProxy(ProxySettings Value)
{
proxy = Value;
}

/**
* Hands the proxy settings to the HTTP transport.
*/
private void applyProxy()
{
// A null proxy passes a default ProxyConfig, which replaces any earlier proxy on the transport.
ProxyConfig config = new ProxyConfig();
if (proxy != null)
{
config = new ProxyConfig(proxy.getHost(), proxy.getPort(), proxy.getUser(), proxy.getPassword(), proxy.getAuthFlags(), proxy.isAutomaticDetection());
config.setScheme(proxy.getScheme());
// Only scheme 2 carries a preset authorization value.
if (proxy.getScheme() == 2) config.setAuthorization(proxy.getAuthorization());
}
setProxy(config);
}

/**
* Releases the connection and the resources of the client.
*/
public void release()
{
dispose(false);
}

/// ------------------------------------------------------
/// private 
/// ------------------------------------------------------


/**
* Helper function to generate timestamps.
*/
private String[] formatTimestamps()
{
String format = "yyyy-MM-dd'T'HH:mm:ss";

String[] timeStamps = new String[2];

DateValue date = new DateValue();
// The second timestamp is clockSkew minutes after the first. With the default of 5, a request at
// 10:00:00 carries 10:00:00 and 10:05:00.
DateValue date2 = new DateValue().addMinutes(clockSkew);

timeStamps[0] = date.format(format);
timeStamps[1] = date2.format(format);
return timeStamps;
}

/**
* Request security tokens
*/
private String requestSecurityToken(String issuerName,
String prAddress, String prUrn, String stsUrn, 
String certAuthzUrl, String realIdpUrl)
{
String[] times = formatTimestamps();

String certSecurityToken = "";
String msdSecurityToken = "";
String resXml = "";
String reqXml;
String cdata = "";

// With no local STS, the user name and password go straight into a username token, and no request
// is made.
if (StringUtil3.isNullOrEmpty(stsUrn))
{
// No local STS, build the security token directly
certSecurityToken = TokenBuilder.buildUsernameToken(issuerName, prAddress, 
    generateRequestId());
}
else
{
// Get certificate security token from the local STS 
reqXml = TokenBuilder.buildIssueRequest(times, issuerName,  
prAddress, realIdpUrl, stsUrn, applyProxyAuth());

resXml = postSoapRequest(stsUrn, reqXml, cdata);

// Extracted refXml, then post to msd
certSecurityToken = 
    extractRequestedToken(resXml); 
}

// With no RST URL, or with no certificate token, only the first response is used.
if (StringUtil3.isNullOrEmpty(prUrn) || StringUtil3.isNullOrEmpty(certSecurityToken)) 
{
// exit here, caller will do exeception handling.
return extractRequestedToken(resXml);  
}

// Get idcrl header first
parseIdcrlHeaders(certAuthzUrl);

// Get the service token from the RST endpoint.
reqXml = TokenBuilder.buildServiceRequest(times, 
certSecurityToken,
generateRequestId(),
StringUtil3.isNullOrEmpty(idcrlRootDomain) ? certAuthzUrl : idcrlRootDomain, 
prUrn,
StringUtil3.isNullOrEmpty(idcrlPolicy) ? "MBI" : idcrlPolicy);
            
// The IDCRL root domain, when reported, replaces the application URN as the target, and the policy
// defaults to MBI. Both requests share one pair of timestamps.
resXml = postSoapRequest(prUrn, reqXml, cdata);
    
// Extracted refXml
return extractRequestedToken(resXml);  
}

/**
* Parse the idcrl headers.
*/
private void parseIdcrlHeaders(String rootDomain)
{
try
{
byte[] cdata = EMPTY_BYTES;
String authenticatedHeaders = "X-FORMS_BASED_AUTH_ACCEPTED:f\r\n"
		+ "X-IDCRL_ACCEPTED:t";

setPostData(cdata);
setFollowRedirects(1);
setCharset("utf-8");
setOtherHeaders(authenticatedHeaders);

try
{
// A failed GET is ignored because only the response headers are wanted. The raw request and
// response are still recorded.
applyProxy();
get2(rootDomain);
}
catch (Exception e0) // May not succeed
{
}
finally
{
appendRawRequest();
appendRawResponse();
}

String hRessponse = getTransferredHeaders();
String[] authZKeys = new String[]
{
"X-IDCRL_AUTH_PARAMS_V1",
"WWW-Authenticate"
};

// Parse IDCRL_AUTH_PARAMS_V1
String strAuth = "";
for(int i = 0; i < authZKeys.length; i++)
{
String key = authZKeys[i];
// Keys are tried in array order, and the first one with a non-empty value wins. The value starts
// one character past the key, which skips the colon, and ends at the next CR, or at the next LF
// when no CR follows. If the value is empty, the next key is tried.
int start = hRessponse.indexOf(key);
if (start >= 0)
{
// Skip the key and its separator.
int nLen = key.length() + 1;
int end = hRessponse.indexOf("\r", start + nLen);
if (end < 0)
{
end = hRessponse.indexOf("\n", start + nLen);
}

if (end > (start + nLen))
{
strAuth = hRessponse.substring(start + nLen, end).trim();
break;
}
}
}

// All four values are cleared before parsing, so a response without IDCRL parameters leaves none
// from an earlier call.
idcrlType = "";
idcrlEndpoint = "";
idcrlRootDomain = "";
idcrlPolicy = "";

// Parse value
if (!StringUtil3.isNullOrEmpty(strAuth))
{
String[] split = StringUtil3.split(strAuth, ",", true, false);

for(int i = 0; i < split.length; i++)
{
// Only entries that split into exactly two parts are kept. Names are matched in upper case, and
// values lose surrounding spaces and quotes, so IDCRL Type="X" gives idcrlType X.
String[] nvPair = StringUtil3.split(split[i], "=", true, false);
if (nvPair.length == 2)
{
String name = nvPair[0].toUpperCase();
String val = StringUtil3.trim(nvPair[1], new char[]{' ', '"' });

if (name.equals("IDCRL TYPE")) 
{
idcrlType = val;
}
else if (name.equals("ENDPOINT")) 
{
idcrlEndpoint = val;
}
else if (name.equals("ROOTDOMAIN")) 
{
idcrlRootDomain = val;
}
else if (name.equals("POLICY")) 
{
idcrlPolicy = val;
}
}
}
}
}
catch(Exception ex)
{
throw new ConfigException(ex.getMessage());
}
}

/**
* Get the SharePoint Online cookie.
*/
private String fetchSpOnlineCookie()
{
String cookie = "";
String appUrn = shouldSendBody();
if (StringUtil3.isNullOrEmpty(appUrn))
throw new ConfigException("Application URN must be set.");

String idcrlEp = this.idcrlEndpoint;
if (StringUtil3.isNullOrEmpty(idcrlEp)) idcrlEp = "/_vti_bin/idcrl.svc/";

String msdToken = getBinaryToken();
// A wrapped binary token is reduced to its content. For example, <wsse:BinarySecurityToken
// Id="a">ABC</wsse:BinarySecurityToken> gives ABC. acquireBinaryToken must have run first.
if (msdToken.startsWith("<wsse:BinarySecurityToken"))
{
int ep = msdToken.indexOf('>');
int len = msdToken.lastIndexOf("</");
msdToken = msdToken.substring(ep + 1, len);
}


setPostData(EMPTY_BYTES);
setFollowRedirects(1);
setCharset("utf-8");


String type = this.idcrlType;
if (StringUtil3.isNullOrEmpty(type)) type = "BPOSIDCRL";

// The header value is the IDCRL type, a space, then the token. BPOSIDCRL is used when the server
// reported no type.
setAuthorization(type + " " + msdToken);
// This clears the IDCRL headers that parseIdcrlHeaders left set on the transport.
setOtherHeaders("");
try
{
applyProxy();
get2(appUrn + idcrlEp);
// Only the first cookie is returned. The result is "" when the response set none.
if (this.getCookieCount() > 0)
{
cookie = getCookie(0).toString();
}
}
finally
{
appendRawRequest();
appendRawResponse();
}

return cookie;
}

/**
* Get appliesto urn from appurn.
*/
private String getAppliesToUrn() throws ConfigException
{
String url;

switch (buildSpnegoToken())
{
case 0:
default:
return shouldSendBody();

case 1:
// Mode 1 returns a URN as it was given, not lowercased. Otherwise the host fragments are checked
// in order, and an unmatched URL throws.
url = shouldSendBody().toLowerCase().trim();
if (url.startsWith("urn:"))
return shouldSendBody();

if (url.indexOf("crm.dynamics.com") >= 0) 
return "urn:crmna:dynamics.com";

if (url.indexOf("crm4.dynamics.com") >= 0) 
return "urn:crmemea:dynamics.com";

if (url.indexOf("crm5.dynamics.com") >= 0)
return "urn:crmapac:dynamics.com";
throw new ConfigException("Could not get urn address by Dynamics CRM url.");
}
}

/**
* Resolve the STS address from the user realm, or return the assertion.
*/
private String resolveAssertion()
{
// A preset assertion, or federation mode 2 or 3, is returned as the STS address with no realm
// lookup. That value can be empty.
if (StringUtil3.isNullOrEmpty(getAssertion()) 
&& buildSpnegoToken() != 3 
&& buildSpnegoToken() != 2)
{
String realmUrl = getUserRealm();
String domainName;
// With an SSO domain set, a placeholder user in that domain is sent, so only the domain drives the
// realm lookup. For example, domain example.com sends login=dummy%40example.com&xml=1.
if(StringUtil3.isNullOrEmpty(ssoDomain))
domainName = getAuthUser();
else
domainName = "dummy@" + ssoDomain;

String cdata = "login=" + URLEncoder.encode(String.valueOf(domainName), StandardCharsets.UTF_8) + "&xml=1";

String response = postSoapRequest(realmUrl, cdata,
"application/x-www-form-urlencoded");

try
{
// A separate document is used so that xmlDoc, which holds the parsed assertion, is left untouched.
// A parse failure returns "".
XmlNode3 xmlDoc = new XmlNode3(null, 
getSyncObject());
xmlDoc.setBuildDom(true);

xmlDoc.parse(response);
xmlDoc.setXPath("/RealmInfo/STSAuthURL");
return xmlDoc.getText();
}
catch(Exception ex)
{
}
}
else
{
return getAssertion();
}

return "";
}

/**
* Helper function to post soap xml
* the input parameters should be supplied 
* explicitly.
*/
private String postSoapRequest(String url, String cdata, 
String contentType) throws ConfigException
{
String xml = "";

try
{
setFollowRedirects(1);
setPostData(StringUtil3.toBytes(cdata));
setCharset("utf-8");

// Default for content-type, if the caller set it blank
if (StringUtil3.isNullOrEmpty(contentType))
setContentType("application/soap+xml");
else
setContentType(contentType);

try
{
applyProxy();
post(url);
xml = StringUtil3.toText(getResponseBytes());
}    
finally
{
// The raw buffers are appended even when the post throws.
appendRawRequest();
appendRawResponse();
}
}
catch(Exception ex)
{
// Every failure is rethrown as a ConfigException that carries only the message.
throw new ConfigException(ex.getMessage());
}

return xml;
}

/**
* Extract certificate security token
* from the xml response
*/
private String extractRequestedToken(String responseXml) 
throws ConfigException
{
XmlNode3 doc = new XmlNode3(null,
getSyncObject());
try
{
doc.setBuildDom(true);
doc.parse(responseXml);
doc.setXPath("/Envelope/Body/RequestSecurityTokenResponse/" +
"RequestedSecurityToken");

return doc.getInnerXml();    
}
catch(Exception ex)
{
// Handle fault
String msg = ex.getMessage();

// The fault's outer XML is the first fallback message. It is replaced by the reason text, and the
// internal error is then appended after a colon. If reading the fault fails, the parse error's
// message is kept.
try
{
if (doc.hasXPath("/Envelope/Body/Fault"))
{
doc.setXPath("/Envelope/Body/Fault");
msg = doc.getOuterXml();

if (doc.hasXPath("/Envelope/Body/Fault/Reason/Text"))
{
doc.setXPath("/Envelope/Body/Fault/Reason/Text");
msg = doc.getText();
}

if (doc.hasXPath("/Envelope/Body/Fault/Detail/error/internalerror/Text"))
{
doc.setXPath("/Envelope/Body/Fault/Detail/error/internalerror/Text");
msg += ":" + doc.getText();
}
}
}
catch(Exception ex2)
{
}
throw new ConfigException(msg);
}
}

/**
* Generate request id.
*/
private static String generateRequestId()
{
return StringUtil3.createId();
}

/**
* Decrypt the response if needed.
*/
private void decryptAssertionIfNeeded()
{
xmlDoc.reset2();
xmlDoc.setBuildDom(true);
xmlDoc.parse(responseXml);

if (xmlDoc.hasXPath("/EncryptedAssertion/EncryptedData"))
{
xmlDoc.setXPath("/EncryptedAssertion/EncryptedData");
AssertionDecryptor decryptor = 
new AssertionDecryptor(null, getSyncObject());
decryptor.setCertificate(getSigningCredential());
decryptor.setInput(xmlDoc.getOuterXml());
decryptor.decrypt();

decryptedAssertion = decryptor.getOutput();
}
else
{
// A plain response is copied as it stands, so parseAssertion can always read decryptedAssertion.
decryptedAssertion = responseXml;
}
}

/**
* Process the decrypted assertion and keep its certificate
* if no request credential is set yet.
*/
private void obtainRequestCredential() 
{
TokenRequest request = new TokenRequest(null, 
getSyncObject(), samlVersion);
request.setClient(this);
request.setInput(getDecryptedAssertion());

// A request credential that is already set is never replaced. Error 606 from processing is
// swallowed, and any other ConfigException is thrown on.
try
{
request.process();
if (requestCredential == null)
requestCredential = request.getCertificate();
}      
catch(ConfigException ex)
{
// Ignore error 606
if (ex.getCode() != 606)
{
throw ex;
}
}
}

/**
* Extract deatils from saml.
*/
private void parseAssertion() throws ConfigException
{
xmlDoc.reset2();
xmlDoc.setBuildDom(true);
xmlDoc.parse(decryptedAssertion);
xmlDoc.setXPath("/Assertion");

// The assertion's namespace picks samlVersion: SAML 1.0 gives 0 and SAML 2.0 gives 1; any other
// namespace throws. The header must be read next, while xmlDoc still points at /Assertion, because
// the later steps move the XPath.
version = this.getVersionText();

if (version.equals("urn:oasis:names:tc:SAML:1.0:assertion"))
{
samlVersion = 0; 
}
else if(version.equals("urn:oasis:names:tc:SAML:2.0:assertion"))
{
samlVersion = 1;
}
else 
{
throw new ConfigException("Unsupported saml version:" + version);
}

// Parse header
parseAssertionHeader();

// Parse name identifer for saml v2
if (samlVersion == 1)
{
parseSubjectNameId();
}

// Parse conditions tree
parseConditions();

// Parse advice, if any
parseAdvice();

// Parse statements
parseStatements();
}

/**
* Read name identifier from /Assertion/Subject/NameId.
*/
private void parseSubjectNameId()
{
// Parse as name id only when it is supported in SAML2
try
{
// Any exception here leaves the claims unchanged. subjectName takes the NameID text even when it
// is empty.
xmlDoc.setXPath("/Assertion/Subject/NameID");
String nameId = xmlDoc.getText();
subjectName = nameId;

if (!StringUtil3.isNullOrEmpty(nameId))
{
TypedParameter claim = new TypedParameter("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier", 
nameId, "http://www.w3.org/2001/XMLSchema#string", this.endChunkOrBody(), 
this.endChunkOrBody());

// Sub claims
String format = readAssertionField("Format");
if (!StringUtil3.isNullOrEmpty(format))
claim.addEntry("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/format", format);

String nameQualifier = readAssertionField("NameQualifier");
if (!StringUtil3.isNullOrEmpty(nameQualifier))
claim.addEntry("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/namequalifier", nameQualifier);

String spQualifier = readAssertionField("SPNameQualifier");
if (!StringUtil3.isNullOrEmpty(spQualifier))
claim.addEntry("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/spnamequalifier", spQualifier);

String spid = readAssertionField("SPProvidedId");
if (!StringUtil3.isNullOrEmpty(spid))
claim.addEntry("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/spprovidedid", spid);

claims.add(claim);
}

}
catch(Exception ex)
{
// Most possible cause is that name format not exists
}
}

/**
* Find claim by uri.
*/
private TypedParameter findClaimByUri(String uri)
{
for(int pos = 0; pos < claims.size(); pos++)
{
TypedParameter claim = (TypedParameter)claims.elementAt(pos);
if (claim.getName().equals(uri)) return claim; 
}

return null;
}

/**
* Read name identifier from assertion/subject/name.
*/
private void readNameIdentifier(TreeNode assertion)
{
// Skip subject name if it had been set in Attribute Statement.
TypedParameter claim = findClaimByUri("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier");
// Only one name identifier claim is created per parse. The first Subject found wins.
if (claim != null) return;

TreeNode subjectNode = assertion.findChild("Subject");

if (subjectNode != null)
{
// Read name identifier
TreeNode subNode = subjectNode.findChild("NameIdentifier");
String nameId = "";

if (subNode != null)
{
nameId = subNode.getText();
}

if (StringUtil3.isNullOrEmpty(nameId)) return;
claim = new TypedParameter("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier", 
nameId, "http://www.w3.org/2001/XMLSchema#string", this.endChunkOrBody(), 
this.endChunkOrBody());
  
// Sub claims
String format = readChildValue(subjectNode, "Format");
if (!StringUtil3.isNullOrEmpty(format))
claim.addEntry("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/format", format);

String nameQualifier = readChildValue(subjectNode, "NameQualifier");
if (!StringUtil3.isNullOrEmpty(nameQualifier))
claim.addEntry("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/namequalifier", nameQualifier);

claims.add(claim);
}
}

/**
* Helper function to read first possible value, 
* It's useful for the fields which appear only once.
*/
private String readAssertionField(String fieldName)
{
// This reads from the current xmlDoc node. In parseSubjectNameId that node is NameID, so Format
// and the qualifiers come from NameID's attributes.
return readChildValue((TreeNode)null, fieldName, (String)null);
}

/**
* Read value of child nodes. Mainly for searching child values.
*/
private String readChildValue(TreeNode parentNode, String fieldName)
{
return readChildValue(parentNode, fieldName, null);
}

/**
* Read the value of an attribute of the current node or of the given node,
* optionally restricted to a namespace.
*/
private String readChildValue(TreeNode parentNode, String fieldName, 
String fieldType)
{
String ret = "";

// With no parent node, the attributes of the node that xmlDoc currently points at are searched.
// Callers must set the XPath first. The result is "" when nothing matches.
Vector fields = xmlDoc.attributes;
if (parentNode != null)
{
fields = parentNode.attributes;
}

for(int pos = 0; pos < fields.size(); pos++)
{
PrefixedAttribute node = (PrefixedAttribute)fields.elementAt(pos);

if (node.getName().equals(fieldName))
{
if (StringUtil3.isNullOrEmpty(fieldType))
return node.getValue();

String type = node.getNamespace();

// May inherited from father node
if (StringUtil3.isNullOrEmpty(type) && !StringUtil3.isNullOrEmpty(node.getPrefix()))
{
// An inherited prefix can be resolved only when a parent node is given.
if (parentNode != null) 
type = parentNode.lookupNamespace(node.getPrefix());
}

if (type.equals(fieldType)) return node.getValue();
}
}

return ret;
}

/**
* Parse condition nodes.
*/
private void parseConditions()
{
if (xmlDoc.hasXPath("/Assertion/Conditions"))
{
xmlDoc.setXPath("/Assertion/Conditions");
setNotBefore(readAssertionField("NotBefore"));
setNotOnOrAfter(readAssertionField("NotOnOrAfter"));
}
}

/**
* Parse advice parameters.
*/
private void parseAdvice()
{
try
{
xmlDoc.setXPath("/Assertion/Advice");
}
catch(Exception ex)
{
}
}

/**
* Iterate all statments nodes.
*/
private void parseStatements()
{
// The XPath is reset to /Assertion because earlier steps moved it.
xmlDoc.setXPath("/Assertion");
int childCount = xmlDoc.getChildCount();

String authenticationStatement = "AuthenticationStatement";
String authorizationStatment = "AuthorizationDecisionStatement";
String name;

// Statement element names differ between SAML 1 and SAML 2.
if (samlVersion == 1)
{
authenticationStatement = "AuthnStatement";
authorizationStatment = "AuthzDecisionStatement";
}

for(int pos = 0; pos < childCount; pos++)
{
TreeNode child = xmlDoc.getChild(pos);
name = child.getName();

if (name.equals("AttributeStatement"))
{
processAttributeStatement(child);
}
else if (name.equals(authenticationStatement))
{
processAuthenticationStatement(child);
}
else if (name.equals(authorizationStatment))
{
processAuthorizationDecision(xmlDoc, child);
}
}
}

/**
* Process authorization decision.
*/
private void processAuthorizationDecision(XmlNode3 xmlDoc, 
TreeNode node) throws ConfigException
{
/// Read subject
if (samlVersion == 0) readNameIdentifier(node);

String name = "Decision";
String decision = readChildValue(node, name);

// Decision and Resource are required, and either one missing throws.
if (StringUtil3.isNullOrEmpty(decision))
throw new ConfigException("Decision node not find.");


name = "Resource";
String resource = readChildValue(node, name);
if (StringUtil3.isNullOrEmpty(resource))
throw new ConfigException("Resource node not find.");

for(int pos = 0; pos < node.getChildCount(); pos++)
{
TreeNode child = node.getChild(pos);
name = child.getName();
if (name.equals("Action"))
{
String ns = child.getNamespace();
String nv = child.getText();
}
else if (name.equals("Evidence"))
{
for(int childPos = 0; childPos < child.getChildCount(); childPos++)
{
TreeNode evidence = child.getChild(childPos);

name = evidence.getName();
if (name.equals("AssertionIDRef"))
{
String assertIdRef = evidence.getText();
}
else if (name.equals("AssertionURIRef"))
{
String assertUriRef = evidence.getText();
}
else if (name.equals("Assertion"))
{
// Embedded and encrypted evidence assertions are registered with xmlDoc by position and level.
xmlDoc.registerNode(evidence.position, evidence.level);
}
else if (name.equals("EncryptedAssertion"))
{
xmlDoc.registerNode(evidence.position, evidence.level);
}
}
}
}
}

/**
* Process authentication statement.
*/
private void processAuthenticationStatement(TreeNode node)
{
if (samlVersion == 1)
{
processAuthenticationStatementSaml2(node);
}
else
{
processAuthenticationStatementSaml1(node);
}
}

/**
* Process SAML v1 statement.
*/
private void processAuthenticationStatementSaml1(TreeNode node)
{
/// Read name identifier
readNameIdentifier(node);

TypedParameter claim = new TypedParameter(
"http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationmethod", ClaimUtils.mapAuthenticationMethod(
readChildValue(node, "AuthenticationMethod"),
1),
"http://www.w3.org/2001/XMLSchema#string",
endChunkOrBody(), endChunkOrBody());
claims.add(claim);


claim = new TypedParameter("http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationinstant", 
readChildValue(node, "AuthenticationInstant"),
"http://www.w3.org/2001/XMLSchema#dateTime",
endChunkOrBody(), endChunkOrBody());
claims.add(claim);
}

/**
* Process SAML v2 token.
*/
private void processAuthenticationStatementSaml2(TreeNode node)
{
/// Create instant claim
String instant = readChildValue(node, "AuthnInstant");
TypedParameter claim = new TypedParameter(
"http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationinstant", instant,
"http://www.w3.org/2001/XMLSchema#dateTime",
endChunkOrBody(), endChunkOrBody());
claims.add(claim);

TreeNode context = node.findChild("AuthnContext");
if (context != null)
{
TreeNode decl = context.findChild("AuthnContextClassRef");
if (decl != null)
{
String value = decl.getText();
if (!StringUtil3.isNullOrEmpty(value))
{
claim = new TypedParameter(
"http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationmethod",
ClaimUtils.mapAuthenticationMethod(value, 2),
"http://www.w3.org/2001/XMLSchema#string",
endChunkOrBody(), endChunkOrBody());
claims.add(claim);
}
}
}
}

/**
* Process attribute statement.
*/
private void processAttributeStatement(TreeNode node)
{
if (samlVersion == 0) readNameIdentifier(node);

for(int pos = 0; pos < node.getChildCount(); pos++)
{
TreeNode child = node.getChild(pos);
String name;

if (child.getName().equals("Attribute"))
{
name = child.getName();

String originalIssuer;
String type;
String subname;
String friendlyName;
String value;

// OriginalIssuer is looked for in two namespaces in turn. When neither has it, the assertion
// issuer is used at 1587.
originalIssuer = readChildValue(child, "OriginalIssuer", 
"http://schemas.xmlsoap.org/ws/2009/09/identity/claims");
if (StringUtil3.isNullOrEmpty(originalIssuer))
{
originalIssuer = readChildValue(child, "OriginalIssuer", 
"http://schemas.microsoft.com/ws/2008/06/identity");
}


// Initialize the property values
subname = "";
friendlyName = "";

if (samlVersion == 1)
{
name = readChildValue(child, "Name");
subname = readChildValue(child, "NameFormat");
friendlyName = readChildValue(child, "FriendlyName");
}
else if (samlVersion == 0)
{
String attrName = readChildValue(child, "AttributeName");
String attrNs = readChildValue(child, "AttributeNamespace");
// SAML 1 claim names join the namespace and the attribute name with a single slash. For example,
// namespace "urn:a" and name "role" give "urn:a/role", and "urn:a/" is not given a second slash.
if (!StringUtil3.isNullOrEmpty(attrNs) && !attrNs.endsWith("/")) 
attrNs += "/";

// Namespace and attribute name form the claim name
name = attrNs + attrName;
}

if (name.equals("http://schemas.xmlsoap.org/ws/2009/09/identity/claims/actor"))
{
}

for(int ix = 0; ix < child.getChildCount(); ix++)
{
TreeNode valueNode = child.getChild(ix);
type = valueNode.getName();

// Process attribute value node
if (!type.equals("AttributeValue")) continue;

type = readChildValue(valueNode, "type");
String valueType = "";

// Resolve the prefix of the value type to its namespace
if (!StringUtil3.isNullOrEmpty(type))
{
// A prefixed type is turned into its namespace plus "#" plus the local name, so "xs:string" gives
// the namespace of xs followed by "#string". A type with no colon, or with the colon first or
// last, becomes "#" plus the whole type.
int pxIndex = type.indexOf(":");
if ((pxIndex > 0) && (pxIndex < type.length() - 1))
{
String pxName = type.substring(pxIndex + 1);
valueType = valueNode.lookupNamespace(type.substring(0, pxIndex));
type = pxName;
}

valueType = valueType + "#" + type;
}

if (StringUtil3.isNullOrEmpty(originalIssuer))
originalIssuer = this.endChunkOrBody();

value = valueNode.getText();


TypedParameter claim = new TypedParameter(name, value, 
valueType, endChunkOrBody(), originalIssuer);
  
// Set subnames for SAML v2 token
if (samlVersion == 1)
{
if (!StringUtil3.isNullOrEmpty(subname))
claim.addEntry("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/attributename", 
subname);

if (!StringUtil3.isNullOrEmpty(friendlyName))
claim.addEntry("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/displayname", friendlyName);
}

// For SAML 1, the subject name is the value of the first attribute whose name equals nameClaimUri.
// Later matches do not replace it.
if (samlVersion == 0 && 
StringUtil3.isNullOrEmpty(subjectName) && 
name.equals(nameClaimUri))
{
subjectName = value;
}

claims.add(claim);
}
}
}
}

/**
* Parse assertion's parameters, assertion id, iussueinstant 
* and version.
*/
private void parseAssertionHeader()
{
// applyProxyAuth returns samlVersion, so 0 reads the SAML 1 attribute names (AssertionID, Issuer
// attribute) and 1 reads the SAML 2 names (ID, Issuer element).
if (applyProxyAuth() == 0)
{
setAssertionId(xmlDoc.getAttribute("AssertionID"));
setIssuer(xmlDoc.getAttribute("Issuer"));
setIssueInstant(xmlDoc.getAttribute("IssueInstant"));
// SAML 1 keeps its version in two attributes, so MajorVersion "1" and MinorVersion "1" give "1.1".
// This overwrites the namespace text that parseAssertion stored in version, so after a parse the
// string-format version holds this header value.
version = xmlDoc.getAttribute("MajorVersion") + "."
+ xmlDoc.getAttribute("MinorVersion");
}
else if (applyProxyAuth() == 1)
{
setAssertionId(xmlDoc.getAttribute("ID"));
setIssueInstant(xmlDoc.getAttribute("IssueInstant"));
version = xmlDoc.getAttribute("Version");

if (xmlDoc.hasXPath("/Assertion/Issuer"))
{
xmlDoc.setXPath("/Assertion/Issuer");
setIssuer(xmlDoc.getInnerXml());
}
}
}

/**
* Reset the buffers for raw request and response.
*/
private void resetRawBuffers()
{
rawRequest = new StringBuffer();
rawResponse = new StringBuffer(); 
}

/**
* Append request and its body.
*/
private void appendRawRequest()
{
if (rawRequest == null)
rawRequest = new StringBuffer();

// Each entry holds the post data, then the request buffer, then a separator line.
byte[] codePage = getPostData() != null ? getPostData() : EMPTY_BYTES;
rawRequest.append(StringUtil3.toText(codePage));
rawRequest.append(StringUtil3.toText(requestBuffer.toByteArray()));
rawRequest.append("\r\n====================\r\n");
}

/**
* Append status line, headers and body of the response.
*/
private void appendRawResponse()
{
if (rawResponse == null)
rawResponse = new StringBuffer();

rawResponse.append(getStatusLine());
rawResponse.append("\r\n");
rawResponse.append(getTransferredHeaders());
rawResponse.append("\r\n");
rawResponse.append(StringUtil3.toText(getResponseBytes())); 
rawResponse.append("\r\n====================\r\n");
}

/// ------------------------------------------------------
/// Event handler
/// ------------------------------------------------------
public void onMethod(String p_Method) { }

public void onStatus(String p_Value) { }
  
public void onSignature(String p_Algorithm, String p_Name, String p_Value, boolean p_Status) { }
  
public void onError(String p_Value) { }
  
public void onData(String Data, String[] p_Request) { }
  
public void onStart(String p_Value) { }
  
public void onEnd(String p_Value) { }
  
public void onLog(String p_Value) { }
  
public void onRequest(String p_Method, String p_Request) { }
  
public void onResponse(String p_Request, String p_Headers, String p_Status,
boolean p_ReUse)  { }
  
public void onHeaders(String p_Request, String p_Headers)  { }

/// ------------------------------------------------------
/// XML navigation helpers
/// ------------------------------------------------------
public void selectNode(String p_Path)  
{
xmlDoc.setXPath(p_Path);
}
  
public String getDocumentText()  
{
return xmlDoc.getDocumentText();
}
  
public Vector getAssertionNodes()  
{
return xmlDoc.getChildNodes();
}
  
public Vector getAttributeNodes()  
{
return xmlDoc.getAttributeNodes();
}
  
public String getIssuerValue()  
{
return xmlDoc.getElement();
}
  
public String getVersionText()  
{
return xmlDoc.getNamespace();  
}
  
public String getIssueInstantText()  
{
return xmlDoc.getParent();  
}

public String getAssertionText()
{
return xmlDoc.getPrefix(); 
}

public String getNodeText()
{
return xmlDoc.getOuterXml();
}
  
public String getNodeValue()
{
return xmlDoc.getText();
}

public String resolveUrl(String p_Name)
{
return xmlDoc.getAttribute(p_Name);
}
}
