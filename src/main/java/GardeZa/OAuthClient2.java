/*
 * Implements an OAuth 1.0 and 2.0 client that keeps client credentials, tokens and a shared list
 * of OAuthParam entries, and uses that list both to build requests and to hold parsed responses.
 * For OAuth 1.0 it signs the request with HMAC-SHA1, RSA-SHA1 or PLAINTEXT and sends the signature
 * as an Authorization header or as URL parameters; for OAuth 2.0 it builds form-encoded token
 * request bodies. Requests go out as POSTs through HttpRequest and performRequest. parseResponse
 * then clears the parameter list and refills it from a JSON, XML or form-encoded reply, taking
 * token and token secret from it. A typical sequence is: set the credentials, call
 * getAuthorizationUrl, requestRequestToken or requestAccessToken, then call buildSignedUrl for
 * resource calls.
 */
package GardeZa;

import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OAuthClient2 {
    public static final int ERROR_CODE_801 = 801;
    public static final int ERROR_CODE_802 = 802;
    public static final int ERROR_CODE_803 = 803;
    public static final int ERROR_CODE_804 = 804;
    public static final int ERROR_CODE_805 = 805;
    public static final int ERROR_CODE_806 = 806;
    public static final int ERROR_CODE_807 = 807;
    public static final int ERROR_CODE_808 = 808;
    public static final int ERROR_CODE_809 = 809;
    public static final int ERROR_CODE_810 = 810;
    public static final int ERROR_CODE_811 = 811;
    public static final int ERROR_CODE_812 = 812;
    /**
     * Version, signature method, token type, grant type and token location are each held as one of
     * these small int codes and mapped to and from strings by the matching getters and setters.
     */
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    private static final int SIGNATURE_HMAC = 0;
    private static final int SIGNATURE_RSA = 1;
    private static final int SIGNATURE_PLAINTEXT = 2;
    private static final int TOKEN_TYPE_BEARER = 0;
    private static final int TOKEN_TYPE_MAC = 1;
    private static final int GRANT_CODE = 0;
    private static final int GRANT_PASSWORD = 1;
    private static final int GRANT_IMPLICIT = 2;
    private static final int GRANT_CLIENT = 3;
    private static final int GRANT_REFRESH = 4;
    private static final int GRANT_WEB_SERVER = 5;
    private static final int LOCATION_HEADER = 0;
    private static final int LOCATION_URL = 1;
    private static final String EMPTY = "";
    private String callbackUrl;
    private String clientId;
    private String clientSecret;
    private boolean includeClientCredentials;
    /**
     * Holds both the outgoing parameters and, after a response is parsed, the response fields,
     * which are created with a false third constructor argument; the loops in this class pick one
     * kind or the other through isRequestParam.
     */
    private Vector parameters = new Vector();
    private int signatureMethod = 0;
    private String token;
    private String tokenSecret;
    private String assertion;
    private int oauthVersion = 1;
    private boolean jwtBearer = false;
    private int tokenLocation = 0;
    private int grantType = 0;
    private JsonReader jsonParser = new JsonReader();
    private ObjectFacade xmlParser = new ObjectFacade();
    private int tokenType = 0;
    private String scope;
    /**
     * When non-null, this is sent as the RSA-SHA1 signature instead of one computed by RsaSigner.
     */
    private byte[] rsaSignature;
    private String rsaKeyFile;
    private String rsaKeyPassword;
    private String rsaKeyAlias;
    private String rsaDomains;
    private ConnectionSettings4 settings;
    /**
     * Besides being sent as the body, this is merged into the OAuth 1.0 base string when
     * contentType is form-encoded.
     */
    private String requestBody;
    private String contentType;
    /**
     * Copied from the HTTP client in each request method's finally block, so it is set even when
     * the request throws.
     */
    private String lastResponse;

    /**
     * With a null accessor, settings stays null: the property setters then do nothing, and the
     * getters end up in their catch blocks, returning null (or false for the hide-request flag).
     */
    public OAuthClient2(TableAccessor tableAccessor) throws ApiException2 {
        if (tableAccessor != null) {
            settings = tableAccessor.getSettings();
            StringUtil.applySettings(tableAccessor.getSettingsSource(), settings, false);
        }
        reset();
    }

    public void setProperty(String key, String value) throws ApiException2 {
        if (settings != null) settings.setValue(key, value);
    }
    public String getClientId() {
        return clientId;
    }
    public void setClientId(String value) { clientId = value; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String value) { clientSecret = value; }

    public Vector getParameters() { return parameters; }

    public int getParameterCount() { return parameters.size(); }

    public String getParameterName(int index) { return ((OAuthParam)parameters.get(index)).getName(); }

    public String getParameterValue(int index) { return ((OAuthParam)parameters.get(index)).getValue(); }

    public int getSignatureMethod() { return signatureMethod; }

    public String getLastResponse() { return lastResponse; }

    /**
     * Throws for any code outside 0 to 2, which setSignatureMethod(int) can store;
     * buildAuthorizationHeader calls this, so signing fails in that case as well.
     */
    public String getSignatureMethodName() throws XmlWriterException {
        String result;
        switch (signatureMethod) {
            case SIGNATURE_HMAC: result = "HMAC-SHA1"; break;
            case SIGNATURE_RSA: result = "RSA-SHA1"; break;
            case SIGNATURE_PLAINTEXT: result = "PLAINTEXT"; break;
            default: throw new XmlWriterException(ExceptionFactory.localize("Unknown signature method."));
        }
        return result;
    }

    /**
     * The match ignores case, so "hmac-sha1" selects HMAC; null or any other text throws and
     * leaves the current method unchanged.
     */
    public void setSignatureMethod(String value) throws XmlWriterException {
        if (value != null) {
            String compareValue = value.toUpperCase();
            if (compareValue.equals("HMAC-SHA1")) {
                signatureMethod = SIGNATURE_HMAC;
                return;
            }
            if (compareValue.equals("RSA-SHA1")) {
                signatureMethod = SIGNATURE_RSA;
                return;
            }
            if (compareValue.equals("PLAINTEXT")) {
                signatureMethod = SIGNATURE_PLAINTEXT;
                return;
            }
        }
        throw new XmlWriterException(ExceptionFactory.localize("Unknown signature method."));
    }

    /**
     * Stores the code without checking it; see getSignatureMethodName for what happens with an
     * out-of-range value.
     */
    public void setSignatureMethod(int value) { signatureMethod = value; }

    public byte[] getRsaSignature() { return rsaSignature; }

    public void setRsaSignature(byte[] value) { rsaSignature = value; }

    public String getRsaKeyFile() { return rsaKeyFile; }

    public void setRsaKeyFile(String value) { rsaKeyFile = value; }

    public String getRsaKeyPassword() { return rsaKeyPassword; }

    public void setRsaKeyPassword(String value) { rsaKeyPassword = value; }

    public String getRsaKeyAlias() { return rsaKeyAlias; }

    public void setRsaKeyAlias(String value) { rsaKeyAlias = value; }

    public String getRsaDomains() { return rsaDomains; }

    public void setRsaDomains(String value) { rsaDomains = value; }

    public String getToken() { return token; }

    public void setToken(String value) { token = value; }

    public String getTokenSecret() { return tokenSecret; }

    public void setTokenSecret(String value) { tokenSecret = value; }

    public String getOauthVersion() { return (oauthVersion == VERSION_1 ? "1.0" : "2.0"); }

    /**
     * Any string starting with "1" selects version 1, for example "1.0a"; every other string,
     * including "2" or "3.0", selects version 2. A null value throws NullPointerException.
     */
    public void setOauthVersion(String value) {
        oauthVersion = ((value.startsWith("1") ? VERSION_1 : VERSION_2));
    }

    public boolean isJwtBearer() { return jwtBearer; }

    public void setJwtBearer(boolean value) { jwtBearer = value; }

    public String getAssertion() { return assertion; }

    public void setAssertion(String value) { assertion = value; }

    public void setCallbackUrl(String value) { callbackUrl = value; }

    public String getCallbackUrl() { return callbackUrl; }

    /**
     * Matching ignores case, and an unrecognised value leaves grantType as it was; a null value
     * throws NullPointerException.
     */
    public void setGrantType(String value) {
        String compareValue = value.toLowerCase();
        if (compareValue.equals("code")) {
            grantType = GRANT_CODE;
        } else {
            if (compareValue.equals("implicit")) {
                grantType = GRANT_IMPLICIT;
            } else {
                if (compareValue.equals("password")) {
                    grantType = GRANT_PASSWORD;
                } else {
                    if (compareValue.equals("client")) {
                        grantType = GRANT_CLIENT;
                    } else {
                        if (compareValue.equals("refresh")) {
                            grantType = GRANT_REFRESH;
                        } else {
                            if (compareValue.equals("web_server")) {
                                grantType = GRANT_WEB_SERVER;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The web_server code has no case here, so that grant type reads back as "Unknown".
     */
    public String getGrantType() {
        String result = "Unknown";
        switch (grantType) {
            case GRANT_CODE: result = "Code"; break;
            case GRANT_PASSWORD: result = "Password"; break;
            case GRANT_IMPLICIT: result = "Implicit"; break;
            case GRANT_CLIENT: result = "Client"; break;
            case GRANT_REFRESH: result = "Refresh"; break;
        }
        return result;
    }

    /**
     * Only "bearer" and "mac" are recognised, ignoring case; any other value leaves tokenType
     * unchanged.
     */
    public void setTokenType(String value) {
        String compareValue = value.toLowerCase();
        if (compareValue.equals("bearer")) {
            tokenType = TOKEN_TYPE_BEARER;
        } else {
            if (compareValue.equals("mac")) tokenType = TOKEN_TYPE_MAC;
        }
    }

    public String getTokenType() {
        String result = "Unknown";
        switch (tokenType) {
            case TOKEN_TYPE_BEARER: result = "Bearer"; break;
            case TOKEN_TYPE_MAC: result = "MAC";
        }
        return result;
    }

    public String getTokenLocation() { return (tokenLocation == LOCATION_HEADER ? "Header" : "URL"); }

    /**
     * Only "url" (any case) selects URL placement; any other non-null value selects the header,
     * and null changes nothing.
     */
    public void setTokenLocation(String value) {
        if (value != null) {
            tokenLocation = ((value.toLowerCase().equals("url") ? LOCATION_URL : LOCATION_HEADER));
        }
    }

    public String getScope() { return scope; }

    public void setScope(String value) { scope = value; }

    /**
     * With null settings, the NullPointerException is caught here, so the result is null.
     */
    public String getLogFile() {
        String result;
        try {
            result = settings.getValue("logfile");
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public void setLogFile(String value) {
        if (settings != null) {
            try {
                settings.setValue("logfile", value);
            } catch (Exception e) {
            }
        }
    }

    public String getVerbosity() {
        String result;
        try {
            result = settings.getValue("verbosity");
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public void setVerbosity(String value) {
        if (settings != null) {
            try {
                settings.setValue("verbosity", value);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A missing or unreadable setting gives false, both through the toBoolean default and through
     * the catch block.
     */
    public Boolean getHideRequestFromLogFile() {
        Boolean result;
        try {
            String value = settings.getValue("hiderequestfromlogfile");
            result = StringUtil.toBoolean(value, false);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public void setHideRequestFromLogFile(Boolean value) {
        if (settings != null) {
            try {
                settings.setValue("hiderequestfromlogfile", value ? "true" : "false");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns whole seconds since the epoch; this value becomes oauth_timestamp.
     */
    public long getTimestamp() { return (System.currentTimeMillis() / 1000); }

    public String getBaseString(String method, String url) throws ApiException2 { return buildBaseString(method, url); }

    /**
     * Restores the codes and the empty strings that the constructor starts from; fields such as
     * scope, jwtBearer and the RSA settings are left as they are.
     */
    private void reset() {
        callbackUrl = "";
        clientId = "";
        clientSecret = "";
        parameters.clear();
        signatureMethod = SIGNATURE_HMAC;
        token = "";
        tokenSecret = "";
        oauthVersion = VERSION_1;
        tokenLocation = LOCATION_HEADER;
        grantType = GRANT_CODE;
        tokenType = TOKEN_TYPE_BEARER;
    }

    /**
     * The given name is lowercased and then compared exactly with the stored names, so a stored
     * name containing capitals never matches. The flag is compared with isRequestParam, and the
     * first match's index is returned, or -1.
     */
    private int findParameter(String name, boolean urlEncode) {
        String compareName = name.toLowerCase();
        for (int i = 0; i < parameters.size(); i++) {
            OAuthParam param = (OAuthParam)parameters.get(i);
            if ((param.isRequestParam() == urlEncode) && (param.getName().equals(compareName))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every automatic oauth_* and OAuth 2.0 field goes through here: an empty or null value is
     * never added, and an existing request parameter of the same name keeps its value. For
     * example, an empty token produces no oauth_token.
     */
    private void addParameterIfAbsent(String name, String value) {
        if ((findParameter(name, true) < 0) && (!StringUtil.isNullOrEmpty(value))) {
            parameters.add(new OAuthParam(name, value));
        }
    }

    // Formats name=value; for a header, quoting and escaping the value where needed
    private String formatParam(String name, String value) {
        String result;
        if ((StringUtil.isNullOrEmpty(name)) || (StringUtil.isNullOrEmpty(value))) {
            result = "";
        } else {
            boolean isSpecialString = (value.indexOf('\\') >= 0) || (value.indexOf('"') >= 0);
            boolean mustQuote = (isSpecialString) || (value.indexOf(';') >= 0) || (value.indexOf('=') >= 0);
            if (isSpecialString) {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < value.length(); i++) {
                    if ((value.charAt(i) == '\\') || (value.charAt(i) == '"')) {
                        buf.append('\\');
                    }
                    buf.append(value.charAt(i));
                }
                value = buf.toString();
            }
            result = name + "=" + (mustQuote ? "\"" : "") + value + (mustQuote ? "\";" : ";");
        }
        return result;
    }

    /**
     * Bubble sort, in place, on "name=value" strings: first by the text before the first '=', then
     * by the whole string. Each entry must contain '='; otherwise substring(0, -1) throws.
     */
    private void sortStrings(Vector list) {
        int listCount = list.size();
        for (int j = 0; j < listCount; j++) {
            for (int i = listCount - 1; i > j; i--) {
                String a = (String)list.get(i - 1);
                String b = (String)list.get(i);
                int cmp = a.substring(0, a.indexOf('=')).compareTo(b.substring(0, b.indexOf('=')));
                if (cmp == 0) cmp = a.compareTo(b);
                if (cmp > 0) {
                    list.setElementAt(b, i - 1);
                    list.setElementAt(a, i);
                }
            }
        }
    }

    /**
     * StringUtil.split may return null, in which case nothing is appended to output.
     */
    private void splitInto(String value, String delimiter, Vector output) {
        String[] values = StringUtil.split(value, delimiter);
        if (values != null)
            for (int i = 0; i < values.length; i++) {
                output.add(values[i]);
            }
    }

    // Builds the OAuth 1.0 signature base string: METHOD&encoded-url&encoded-sorted-parameters
    private String buildBaseString(String method, String url) throws ApiException2 {
        StringBuffer base = new StringBuffer();
        base.append(method.toUpperCase());
        base.append('&');

        int p = url.indexOf("://");
        if (p < 0) {
            url = "http://" + url;
            p = 4;
        }
        p += 3;
        String scheme = url.substring(0, p).toLowerCase();
        if ((scheme.equals("http://")) || (scheme.equals("https://"))) {
            base.append(CommandExecutor.urlEncode(scheme));
        } else {
            throw ExceptionFactory.create("OAuthException", "Invalid URL.", new Object[0]);
        }
        String remainder = url.substring(p);
        p = remainder.indexOf('/');
        if (p < 0) p = remainder.indexOf('?');
        if (p < 0) p = remainder.length();
        String server = remainder.substring(0, p).toLowerCase();
        if (server.length() <= 0) {
            throw ExceptionFactory.create("OAuthException", "Invalid URL.", new Object[0]);
        }
        String path;
        if (p < remainder.length()) {
            path = remainder.substring(p);
        } else {
            path = "";
        }
        int ppos = server.indexOf(':');
        if ((ppos > 0) && (((scheme.equals("http://")) && (server.substring(ppos + 1).equals("80"))) || ((scheme.equals("https://")) && (server.substring(ppos + 1).equals("443"))))) {
            server = server.substring(0, ppos);
        }
        base.append(CommandExecutor.urlEncode(server));
        String allParams = "";
        if (path.length() > 0) {
            ppos = path.indexOf('?');
            if (ppos < 0) {
                base.append(CommandExecutor.urlEncode(path));
            } else {
                base.append(CommandExecutor.urlEncode(path.substring(0, ppos)));
                allParams = path.substring(ppos + 1);
            }
        }
        base.append('&');

        Vector params = new Vector();
        for (int i = 0; i < parameters.size(); i++) {
            OAuthParam param = (OAuthParam)parameters.get(i);
            // Stored parameters are encoded here, but query and body pairs are added as they
            // arrive, so those are expected to be encoded already. A parameter named realm is
            // never signed.
            if ((param.isRequestParam()) && (!param.getName().equals("realm"))) {
                params.add(CommandExecutor.urlEncode(param.getName()) + "=" + CommandExecutor.urlEncode(param.getValue()));
            }
        }
        // The body is signed only when its content type equals application/x-www-form-urlencoded,
        // ignoring case; a value with a charset suffix does not match.
        if ((!StringUtil.isNullOrEmpty(requestBody)) && (!StringUtil.isNullOrEmpty(contentType)) && (contentType.toLowerCase().equals("application/x-www-form-urlencoded"))) {
            if (allParams.length() > 0) allParams = allParams + "&";
            allParams = allParams + requestBody;
        }
        if (allParams.length() > 0) {
            Vector paramsList = new Vector();
            splitInto(allParams, "&", paramsList);
            Vector pairlist = new Vector();
            for (int i = 0; i < paramsList.size(); i++) {
                pairlist.clear();
                splitInto((String)paramsList.get(i), "=", pairlist);
                // A pair without '=' is signed as "name=" with an empty value.
                if (pairlist.size() >= 1) {
                    params.add((String)pairlist.get(0) + "=" + (pairlist.size() < 2 ? "" : (String)pairlist.get(1)));
                }
            }
        }

        if (params.size() > 0) {
            StringBuffer paramData = new StringBuffer();

            // The pairs are sorted by name, then by value, in String.compareTo order. This
            // is a bubble sort, quadratic in the number of parameters.
            sortStrings(params);
            for (int i = 0; i < params.size(); i++) {
                // After sorting, each pair has '+' replaced by %20, the pairs are joined with '&',
                // and the joined string is encoded once more as the third part of the base string.
                paramData.append(StringUtil.replaceAll((String)params.get(i), "+", "%20"));
                if (i != params.size() - 1) {
                    paramData.append('&');
                }
            }
            base.append(CommandExecutor.urlEncode(paramData.toString()));
        }
        return base.toString();
    }

    /**
     * Adds the oauth_* parameters that are not yet present, then signs and serialises every
     * outgoing parameter. Each add is skipped when the name already exists or the value is empty.
     * The timestamp, nonce and signature of an earlier call are dropped first, so each call signs
     * anew.
     */
    private String buildAuthorizationHeader(String method, String url, int usage) throws ApiException2 {
        // These three values change with each call, so they are removed first; otherwise
        // addParameterIfAbsent would keep the values from the previous call.
        String[] perRequest = { "oauth_timestamp", "oauth_nonce", "oauth_signature" };
        for (int i = 0; i < perRequest.length; i++) {
            int idx = findParameter(perRequest[i], true);
            if (idx >= 0) parameters.remove(idx);
        }
        addParameterIfAbsent("oauth_token", token);
        addParameterIfAbsent("oauth_version", getOauthVersion());
        addParameterIfAbsent("oauth_signature_method", getSignatureMethodName());
        addParameterIfAbsent("oauth_consumer_key", getClientId());
        addParameterIfAbsent("oauth_timestamp", "" + getTimestamp());
        addParameterIfAbsent("oauth_nonce", StringUtil.generateNonce());
        // The signing key is the client secret, '&', and the token secret. Plus signs in the token
        // secret become %2B before decoding, so the decode step treats them as an encoded plus
        // rather than a bare '+'; the result is then re-encoded with percentEncode.
        String secret = getTokenSecret();
        secret = StringUtil.percentEncode(StringUtil.urlDecode(secret.replace("+", "%2B")), true);
        // PLAINTEXT sends the key string itself as the signature, so no base string is built for
        // it.
        if (signatureMethod == SIGNATURE_PLAINTEXT) {
            addParameterIfAbsent("oauth_signature", getClientSecret() + "&" + secret);
        } else {
            byte[] data = StringUtil.getBytes(buildBaseString(method, url));
            if (signatureMethod == SIGNATURE_HMAC) {
                // The base string is signed with HMAC using SHA1 and the key above, and the digest
                // is Base64-encoded. Any failure during this step is reported as missing
                // cryptographic support.
                byte[] key = StringUtil.getBytes(getClientSecret() + "&" + secret);
                try {
                    addParameterIfAbsent("oauth_signature", StringUtil.base64Encode(HmacHelper.hmac(MessageDigest.getInstance("SHA1"), HmacHelper.padKey(MessageDigest.getInstance("SHA1"), key), data)));
                } catch (Exception e) {
                    throw ExceptionFactory.create("OAuthException", "Cryptographic packages not available, unable to compute HMAC.", new Object[0]);
                }
            } else if (signatureMethod == SIGNATURE_RSA) {
                // An RSA signature is computed for each request unless one has been supplied
                // through rsaSignature.
                byte[] signature = getRsaSignature();
                if (signature == null) {
                    // The base string is passed to RsaSigner as the message, together with the key
                    // file, password and alias; an empty domain list defaults to "*".
                    RsaSigner r = new RsaSigner();
                    r.setInputMessage(getBaseString(method, url));
                    r.setMode(0);
                    r.initialize();
                    r.setKeyFile(getRsaKeyFile());
                    r.setKeyPassword(getRsaKeyPassword());
                    r.setKeyAlias(getRsaKeyAlias());
                    r.setDomains(StringUtil.defaultIfEmpty(getRsaDomains(), "*"));
                    r.sign();
                    signature = r.getSignature();
                }
                try {
                    addParameterIfAbsent("oauth_signature", StringUtil.base64Encode(signature));
                } catch (Exception e) {
                    throw ExceptionFactory.create("OAuthException", "Unable to set the oauth signature.", new Object[0]);
                }
            }
        }

        StringBuffer buffer = new StringBuffer();

        // In header form the output is OAuth name="value",name="value"; in URL form it is
        // name=value&name=value. Any other usage value keeps the quoted pairs but has no "OAuth "
        // prefix.
        String pre = "=\"";
        String eol = "\",";
        if (usage == LOCATION_HEADER) {
            buffer.append("OAuth ");
        } else if (usage == LOCATION_URL) {
            pre = "=";
            eol = "&";
        }
        for (int i = 0; i < parameters.size(); i++) {
            OAuthParam param = (OAuthParam)parameters.get(i);
            if (param.isRequestParam()) {
                buffer.append(param.getName());
                buffer.append(pre);
                buffer.append(CommandExecutor.urlEncode(param.getValue()));
                buffer.append(eol);
            }
        }
        // Drops the trailing separator after the last pair: the comma in header form or the '&' in
        // URL form.
        return buffer.substring(0, buffer.length() - 1);
    }

    /**
     * Every request is a POST, and only version 1 gets a signed Authorization header, which
     * replaces any Basic value set earlier. An ApiException2 from postTo is held back so that the
     * response text is still parsed before it is thrown again.
     */
    private void performRequest(String targetUrl, HttpRequest client) throws ApiException2 {
        ApiException2 exception = null;
        try {
            if (oauthVersion == VERSION_1) {
                client.setAuthorization(buildAuthorizationHeader("POST", targetUrl, LOCATION_HEADER));
            }
            client.postTo(targetUrl);
        } catch (ApiException2 e) {
            exception = e;
        }
        String response = client.getResponseText();
        parseResponse(exception, response);
    }

    private String unquote(String s) {
        if ((!StringUtil.isNullOrEmpty(s)) && (s.startsWith("\"")) && (s.endsWith("\""))) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    // Reads a JSON, XML or form-encoded token response into the parameter list
    private void parseResponse(ApiException2 e, String response) throws ApiException2 {
        // When the request failed and no body came back, the original exception is rethrown and
        // the parameter list is left untouched.
        if ((e != null) && (StringUtil.isNullOrEmpty(response))) {
            throw e;
        }
        // From here on the outgoing parameters are gone, including signature fields and values
        // added by setParameter, and the list holds only response fields.
        parameters.clear();
        response = response.trim();
        String key;
        String value;
        // A leading '{' selects JSON and a leading '<' selects XML. In both cases the children of
        // the root become entries, with any surrounding double quotes removed from names and
        // values.
        if (response.startsWith("{")) {
            jsonParser.reset();
            jsonParser.setBuildDom(true);
            jsonParser.setInput(response);
            jsonParser.setXPath("/");

            for (int i = 0; i < jsonParser.getChildCount(); i++) {
                key = unquote(jsonParser.getChildName(i));
                value = unquote(jsonParser.getChildValue(i));
                parameters.add(new OAuthParam(key, value, false));
            }
        } else if (response.startsWith("<")) {
            xmlParser.reset();
            xmlParser.setBuildTree(true);
            xmlParser.setInput(response);
            xmlParser.setXPath("/");
            for (int i = 0; i < xmlParser.getChildCount(); i++) {
                key = unquote(xmlParser.getChildName(i));
                value = unquote(xmlParser.getChildValue(i));
                parameters.add(new OAuthParam(key, value, false));
            }
        } else {
            // Anything else is read as form data: it is decoded once and then split on '&'.
            response = StringUtil.urlDecode(response);
            Vector items = new Vector();
            splitInto(response, "&", items);
            Vector pairlist = new Vector();
            for (int i = 0; i < items.size(); i++) {
                pairlist.clear();
                String temp = (String)items.get(i);
                String name;
                // An item whose '=' is missing, first or last is kept whole as the name with an
                // empty value. For example, "flag" and "a=" give the names "flag" and "a=", and an
                // empty item gives an empty name.
                if ((temp.indexOf('=') <= 0) || (temp.indexOf('=') >= temp.length() - 1)) {
                    if (!StringUtil.isNullOrEmpty(temp)) {
                        pairlist.add(temp);
                        pairlist.add("");
                    } else {
                        pairlist.add("");
                        pairlist.add("");
                    }
                } else {
                    name = temp.substring(0, temp.indexOf('='));
                    value = temp.substring(temp.indexOf('=') + 1);
                    pairlist.add(name);
                    pairlist.add(value);
                }
                parameters.add(new OAuthParam((String)pairlist.get(0), (String)pairlist.get(1), false));
            }
        }
        // Names are compared in lower case. oauth_token and access_token both set token, so the
        // later one in the response wins; oauth_token_secret sets tokenSecret. For example,
        // "oauth_token=abc&oauth_token_secret=def" sets token "abc" and secret "def".
        for (int i = 0; i < parameters.size(); i++) {
            OAuthParam param = (OAuthParam)parameters.get(i);
            if (!param.isRequestParam()) {
                key = param.getName().toLowerCase();
                if ((key.equals("oauth_token")) || (key.equals("access_token"))) {
                    setToken(param.getValue());
                } else if (key.equals("oauth_token_secret")) setTokenSecret(param.getValue());
            }
        }
        // A failed request that still returned a body gets its fields parsed first and then
        // throws.
        if (e != null) throw e;
    }

    /**
     * Unlike addParameterIfAbsent, this replaces an existing value and accepts empty values.
     * Lookup goes through findParameter, so it follows the same lower-case matching.
     */
    public void setParameter(String name, String value) {
        int idx = findParameter(name, true);
        if (idx >= 0) {
            ((OAuthParam)parameters.get(idx)).setValue(value);
        } else {
            parameters.add(new OAuthParam(name, value));
        }
    }

    /**
     * Returns 64 lowercase hex characters of the UTF-8 SHA-256 digest, or an empty string if
     * hashing fails.
     */
    public static String sha256Hex(String text) {
        String result;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(text.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Single-digit bytes get a leading zero, so 0x0a becomes "0a" and not "a".
                String hex = Integer.toHexString(0xFF & hash[i]);
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            result = hexString.toString();
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * For version 1 this only adds oauth_verifier and checks the credentials, and performRequest
     * then signs the call. For version 2 it adds the grant fields to the parameter list and
     * serialises them, together with urlFields, into a form body. After the call, the parameter
     * list holds the parsed response.
     */
    public void requestAccessToken(String targetUrl, String verifier, String refreshToken, boolean hashSecrets, boolean useBasicAuth, Hashtable headers, Hashtable urlParameters, Hashtable urlFields) throws ApiException2 {
        HttpRequest client = new HttpRequest(settings);
        // With version 1, this Basic value is later replaced by the signed OAuth header in
        // performRequest.
        if (useBasicAuth) {
            client.setAuthorization("Basic " + StringUtil.base64EncodeString(clientId + ":" + clientSecret));
            // Basic authentication also makes the finally block clear the Authorization header.
        }
        client.setEventHandler(new RequestFilter());


        // A caller-supplied body is sent with contentType passed to setProxyUser. For version 2
        // both are replaced further down by the built form body and
        // application/x-www-form-urlencoded.
        if (!StringUtil.isNullOrEmpty(requestBody)) {
            client.setBody(requestBody);
            client.setProxyUser(contentType);
        }

        if (headers != null) {
            Enumeration params = headers.keys();
            while (params.hasMoreElements()) {
                String key = params.nextElement().toString();
                client.addHeader(key, headers.get(key).toString());
            }
        }

        // This check runs only after the Basic header, body and extra headers have already been
        // set on the client.
        if (StringUtil.isNullOrEmpty(targetUrl)) {
            throw ExceptionFactory.create("OAuthException", "No access token URL specified.", new Object[0]);
        }
        if (oauthVersion == VERSION_1) {
            addParameterIfAbsent("oauth_verifier", verifier);
            if (StringUtil.isNullOrEmpty(clientId)) {
                throw ExceptionFactory.create("OAuthException", "No client Id specified in ClientId property.", new Object[0]);
            }
            if (StringUtil.isNullOrEmpty(clientSecret))
                throw ExceptionFactory.create("OAuthException", "No client secret specified in ClientSecret property.", new Object[0]);
        } else if (oauthVersion == VERSION_2) {
            StringBuffer body = new StringBuffer();
            // The JWT bearer path sends grant_type and assertion, and sends the client id and
            // secret only when includeClientCredentials is set; none of the grantType checks below
            // apply to it.
            if (jwtBearer) {
                addParameterIfAbsent("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
                addParameterIfAbsent("assertion", assertion);

                if (includeClientCredentials) {
                    addParameterIfAbsent("client_id", clientId);
                    addParameterIfAbsent("client_secret", clientSecret);
                }
            } else {
                if (grantType == GRANT_IMPLICIT) {
                    throw ExceptionFactory.create("OAuthException", "Invalid authorization grant type.", new Object[0]);
                }
                if ((grantType == GRANT_CODE) && (StringUtil.isNullOrEmpty(verifier))) {
                    throw ExceptionFactory.create("OAuthException", "No AuthorizationCode specified.", new Object[0]);
                }
                addParameterIfAbsent("client_id", clientId);
                // With hashSecrets, the secret itself is not sent; instead, hash =
                // sha256Hex(secret + "|" + verifier), for example sha256Hex("s|v"). For refresh,
                // the hash is built from the refresh token further down.
                if (hashSecrets) {
                    if (grantType != GRANT_REFRESH) {
                        addParameterIfAbsent("hash", sha256Hex(clientSecret + "|" + verifier));
                    }
                } else addParameterIfAbsent("client_secret", clientSecret);

                // Every grant other than refresh takes this branch, so password and client grants
                // also send redirect_uri and, when the verifier is non-empty, code. The redirect
                // URI defaults to the out-of-band URN when callbackUrl is empty.
                if (grantType != GRANT_REFRESH) {
                    addParameterIfAbsent("code", verifier);
                    if (StringUtil.isNullOrEmpty(callbackUrl)) {
                        addParameterIfAbsent("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
                    } else addParameterIfAbsent("redirect_uri", callbackUrl);
                } else
                if (grantType == GRANT_REFRESH) {
                    if (StringUtil.isNullOrEmpty(refreshToken)) {
                        throw ExceptionFactory.create("OAuthException", "RefreshToken is required to refresh the access token.", new Object[0]);
                    }
                    addParameterIfAbsent("refresh_token", refreshToken);
                    if (hashSecrets) {
                        addParameterIfAbsent("hash", sha256Hex(clientSecret + "|" + refreshToken));
                    }
                }
                // The web_server grant sends type=web_server and no grant_type field.
                switch (grantType) {
                    case GRANT_CODE:
                        addParameterIfAbsent("grant_type", "authorization_code");
                        break;
                    case GRANT_PASSWORD:
                        addParameterIfAbsent("grant_type", "password");
                        break;
                    case GRANT_CLIENT:
                        addParameterIfAbsent("grant_type", "client_credentials");
                        break;
                    case GRANT_WEB_SERVER:
                        addParameterIfAbsent("type", "web_server");
                        break;
                    case GRANT_REFRESH:
                        addParameterIfAbsent("grant_type", "refresh_token");
                }

            }


            // urlFields must be non-null here. Its keys are compared with the encoded parameter
            // names, and a matching field replaces that parameter's value, inserted without
            // encoding; those names are recorded so they are not appended again.
            Vector overriddenNames = new Vector();
            for (int i = 0; i < parameters.size(); i++) {
                OAuthParam param = (OAuthParam)parameters.get(i);
                if (param.isRequestParam()) {
                    String encodedKey = CommandExecutor.urlEncode(param.getName());
                    body.append(encodedKey);
                    body.append('=');
                    String encodedValue;
                    if (urlFields.containsKey(encodedKey)) {
                        encodedValue = (String)urlFields.get(encodedKey);
                        overriddenNames.add(encodedKey);
                    } else encodedValue = CommandExecutor.urlEncode(param.getValue());
                    body.append(encodedValue);
                    body.append('&');
                }
            }

            // The remaining urlFields entries are appended as they are, with neither key nor value
            // encoded, in Hashtable enumeration order.
            Enumeration systemParams = urlFields.keys();
            while (systemParams.hasMoreElements()) {
                String key = (String)systemParams.nextElement();
                if (!overriddenNames.contains(key)) {
                    body.append(key);
                    body.append('=');
                    body.append(urlFields.get(key));
                    body.append('&');
                }
            }
            // Removes the final '&'; when there are no pairs at all, an empty body is sent.
            if (body.length() > 0)
                client.setBody(body.substring(0, body.length() - 1));
            else client.setBody("");

            client.setProxyUser("application/x-www-form-urlencoded");
        }
        try {
            performRequest(targetUrl, client);
        } finally {
            lastResponse = client.getResponseText();
            // The Basic credential header is cleared after a Basic or client-credentials request, whether
            // the request succeeded or failed.
            if ((useBasicAuth) || (grantType == GRANT_CLIENT)) client.setAuthorization("");
            client.clearResponse();
        }

    }

    /**
     * Returns a complete URL when tokenLocation is URL and targetUrl is non-empty; otherwise it
     * returns just the parameter string or a header value. For OAuth 1.0 the target URL, including
     * its query, is what gets signed.
     */
    public String buildSignedUrl(String method, String targetUrl) throws ApiException2 {
        StringBuffer url = new StringBuffer();
        if ((tokenLocation == LOCATION_URL) && (!StringUtil.isNullOrEmpty(targetUrl))) {
            url.append(targetUrl);
            url.append(targetUrl.indexOf('?') < 0 ? '?' : '&');
        }

        // In URL mode the signed pairs follow the '?' or '&' that was just appended; in header
        // mode the result is the whole "OAuth ..." header value.
        if (oauthVersion == VERSION_1)
            url.append(buildAuthorizationHeader(method, targetUrl, tokenLocation));
        else if (oauthVersion == VERSION_2) {
            if (tokenLocation == LOCATION_URL) {
                url.append("access_token=");
                url.append(CommandExecutor.urlEncode(token));
            } else if (tokenLocation == LOCATION_HEADER) {
                // A bearer token gives "Bearer " + token, with the token not encoded; the MAC type
                // appends nothing, so an empty string is returned.
                if (tokenType == TOKEN_TYPE_BEARER) {
                    url = new StringBuffer();
                    url.append("Bearer ");
                    url.append(token);
                } else if (tokenType == TOKEN_TYPE_MAC);
            }
        }
        return url.toString();
    }

    /**
     * Needs clientId, clientSecret and a URL. oauth_callback falls back to "oob" and is signed
     * with the other oauth_* fields when performRequest builds the header.
     */
    public void requestRequestToken(String targetUrl) throws ApiException2 {
        if (StringUtil.isNullOrEmpty(clientId)) {
            throw ExceptionFactory.create("OAuthException", "No client Id specified in ClientId property.", new Object[0]);
        }
        if (StringUtil.isNullOrEmpty(clientSecret)) {
            throw ExceptionFactory.create("OAuthException", "No client secret specified in ClientSecret property.", new Object[0]);
        }
        if (StringUtil.isNullOrEmpty(targetUrl)) {
            throw ExceptionFactory.create("OAuthException", "No request token URL specified.", new Object[0]);
        }
        if (StringUtil.isNullOrEmpty(callbackUrl)) {
            addParameterIfAbsent("oauth_callback", "oob");
        } else addParameterIfAbsent("oauth_callback", callbackUrl);

        HttpRequest client = new HttpRequest(settings);
        client.setEventHandler(new RequestFilter());
        // A successful reply replaces the parameter list, and its oauth_token and
        // oauth_token_secret become token and tokenSecret.
        try {
            performRequest(targetUrl, client);
        } finally {
            lastResponse = client.getResponseText();
            client.clearResponse();
        }
    }

    /**
     * extraParameters must be non-null. When it has entries, they alone make up the query and the
     * version-specific defaults are skipped.
     */
    public String getAuthorizationUrl(String targetUrl, Hashtable extraParameters) throws ApiException2 {
        if (StringUtil.isNullOrEmpty(targetUrl)) {
            throw ExceptionFactory.create("OAuthException", "No authorization URL specified.", new Object[0]);
        }
        StringBuffer url = new StringBuffer();
        url.append(targetUrl);
        url.append(targetUrl.indexOf('?') < 0 ? '?' : '&');
        if (extraParameters.size() > 0) {
            Object key;
            Enumeration parameterKeys = extraParameters.keys();
            while (parameterKeys.hasMoreElements()) {
                key = parameterKeys.nextElement();
                String value = (String)extraParameters.get(key);
                // The value "fromresponse" for the key token is replaced by the current token.
                // Keys are appended unencoded, values encoded.
                if ((key.equals("token")) && (value.equals("fromresponse"))) value = token;
                url.append(key + "=");
                url.append(CommandExecutor.urlEncode(value));
                url.append('&');
            }
        } else if (oauthVersion == VERSION_1) {
            if (StringUtil.isNullOrEmpty(token)) {
                throw ExceptionFactory.create("OAuthException", "No token specified in Token property.", new Object[0]);
            }
            url.append("oauth_token=");
            url.append(CommandExecutor.urlEncode(token));
        } else if (oauthVersion == VERSION_2) {
            if (StringUtil.isNullOrEmpty(clientId)) {
                throw ExceptionFactory.create("OAuthException", "No client Id specified in ClientId property.", new Object[0]);
            }
            // Only code, implicit and web_server grants can build an authorization URL; the others
            // throw.
            if ((grantType == GRANT_CODE) || (grantType == GRANT_IMPLICIT) || (grantType == GRANT_WEB_SERVER)) {
                addParameterIfAbsent("client_id", clientId);
                // response_type is "code" only for the code grant; implicit and web_server both
                // ask for "token".
                addParameterIfAbsent("response_type", grantType == 0 ? "code" : "token");
                if (StringUtil.isNullOrEmpty(callbackUrl)) {
                    addParameterIfAbsent("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
                } else {
                    addParameterIfAbsent("redirect_uri", callbackUrl);
                }
                // Every request parameter in the list is appended, including any left over from
                // earlier calls.
                for (int i = 0; i < parameters.size(); i++) {
                    OAuthParam param = (OAuthParam)parameters.get(i);
                    if (param.isRequestParam()) {
                        url.append(CommandExecutor.urlEncode(param.getName()));
                        url.append('=');
                        url.append(CommandExecutor.urlEncode(param.getValue()));
                        url.append('&');
                    }
                }
            } else {
                throw ExceptionFactory.create("OAuthException", "Invalid authorization grant type.", new Object[0]);
            }
        }
        // Only a trailing '&' is removed, so a URL with nothing appended keeps its '?'.
        if (url.toString().endsWith("&")) {
            url.setLength(url.length() - 1);
        }
        return url.toString();
    }

    /**
     * Builds its own form body from the arguments rather than from the parameter list. The scope
     * argument shadows the scope field, and urlFields must be non-null.
     */
    public void requestTokenByPassword(String targetUrl, String username, String password, String scope, Hashtable urlFields, boolean useBasicAuth) throws ApiException2 {
        HttpRequest client = new HttpRequest(settings);
        client.setAutoRedirect(true);
        StringBuilder params = new StringBuilder();
        // Username, password and the optional scope are form-encoded; scope is omitted when empty.
        params.append("grant_type=password&username=" + StringUtil.formEncode(username) + "&password=" + StringUtil.formEncode(password) + (StringUtil.isNullOrEmpty(scope) ? "" : "&scope=" + StringUtil.formEncode(scope)));
        if (useBasicAuth)
            client.setAuthorization("Basic " + StringUtil.base64EncodeString(clientId + ":" + clientSecret));
        // Unlike requestAccessToken, urlFields values are form-encoded here, while keys go in
        // unencoded.
        Enumeration fieldKeys = urlFields.keys();
        while (fieldKeys.hasMoreElements()) {
            String fieldKey = (String)fieldKeys.nextElement();
            params.append("&" + fieldKey + "=" + StringUtil.formEncode((String)urlFields.get(fieldKey)));
        }
        client.setBody(params.toString());
        client.setProxyUser("application/x-www-form-urlencoded");
        try {
            performRequest(targetUrl, client);
        } finally {
            lastResponse = client.getResponseText();
            client.clearResponse();
        }
    }

    /**
     * Clears both the outgoing parameters and any response fields parsed earlier.
     */
    public void clearParameters() {
        try {
            parameters.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Also affects OAuth 1.0 signing: see buildBaseString.
     */
    public void setRequestBody(String value) throws ApiException2 { requestBody = value; }

    public void setContentType(String value) { contentType = value; }

    public void setIncludeClientCredentials(boolean value) { includeClientCredentials = value; }
}
