package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds the JWT token
 * 
 *
 */
public class JwtBuilder {

    private OAuthParams2 params;

    /**
     * Constructor for OAuth params
     * 
     * @param params
     */
    private JwtBuilder(OAuthParams2 params) {
        this.params = params;
    }

    /**
     * Encodes the JWT payload using the algorithm from the OAuth params
     * 
     * @param params contains the JWT encoding params
     * @throws ApiException2
     */
    public static String encode(OAuthParams2 params) throws ApiException2 {
        return new JwtBuilder(params).buildToken();
    }

    /**
     * Signs an unsigned JWT token with the certificate from the given store
     * 
     * @param unsignedToken JWT token
     */
    private byte[] sign(final String unsignedToken, int certStoreType, String certStorePath, String certStorePassword,
            String certSubject) throws ApiException2 {
        byte[] tokenBytes = null;

        RsaSigner signer = new RsaSigner();

        // The meaning of 2 is defined by RsaSigner; it has to match the RS256 check in buildToken.
        signer.setHashAlgorithm(2);

        signer.setCertificate(certStoreType, certStorePath, certStorePassword, certSubject);

        signer.setInputText(unsignedToken);

        signer.sign();

        tokenBytes = signer.getOutputBytes();

        return tokenBytes;
    }

    /**
     * Builds the JWT header
     * 
     * @throws ApiException2
     */
    private String buildHeader() throws ApiException2 {

        StringBuilder header = new StringBuilder();
        this.appendOpen(header);
        appendField(header, "typ", "JWT");
        appendField(header, "alg", this.params.getJwtSignatureAlgorithm());

        // Additional parameters go in the header after typ and alg; a key equal to one of those
        // writes a second field with that name.
        Hashtable additionalParams = this.params.getAdditionalParams();
        Enumeration keys = additionalParams.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            Object value = additionalParams.get(key);
            appendField(header, key, value);

        }
        this.closeJson(header);
        return header.toString();
    }

    /**
     * Builds the JWT claims
     * 
     * @throws ApiException2
     */
    private String buildClaims() throws ApiException2 {

        StringBuilder claims = new StringBuilder();
        this.appendOpen(claims);

        // The validity time is added to the issue time in seconds, so it is taken as seconds.
        int jwtValidTime = this.params.getJwtValidityTime();
        // Converts milliseconds to seconds since the epoch, as iat and exp expect; for example
        // 1700000000123 ms gives 1700000000.
        long issueTimeMillis = StringUtil.now().getTime() / 1000;

        if (StringUtil.isEmpty(this.params.getJwtIssuer()) || StringUtil.isEmpty(this.params.getJwtScope())
                || StringUtil.isEmpty(params.getJwtAudience()))
            throw ErrorBuilder.create("OAuthException",
                    "The OAuth JWT Issuer, OAuth JWT Scope, OAuth JWT Audience properties must be specified.",
                    new Object[0]);

        appendField(claims, "iss", this.params.getJwtIssuer());
        appendField(claims, "scope", this.params.getJwtScope());
        appendField(claims, "aud", this.params.getJwtAudience());
        appendField(claims, "iat", issueTimeMillis);
        // With a validity of 3600, exp is iat + 3600.
        appendField(claims, "exp", issueTimeMillis + jwtValidTime);
        // the user on whose behalf the token is issued
        appendField(claims, "sub", this.params.getJwtSubject());

        // Session parameters come after the standard claims and are not checked against their
        // names.
        Hashtable sessionParams = this.params.getSessionParams();
        Enumeration keys = sessionParams.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            Object value = sessionParams.get(key);
            appendField(claims, key, value);
        }

        this.closeJson(claims);
        return claims.toString();
    }

    /**
     * Inserts an open bracket in the JWT payload
     * 
     * @param json
     */
    private void appendOpen(StringBuilder json) {
        json.append("{");
    }

    /**
     * Appends a field to the JWT payload; null values and empty strings are skipped
     * 
     * @param json
     * @param name
     * @param value
     */
    private void appendField(StringBuilder json, String name, Object value) {
        // Null values and empty strings are dropped. Other objects are written unquoted through
        // toString, so numbers stay JSON numbers.
        if (value != null) {
            if (value instanceof String) {
                if (StringUtil.isEmpty(value.toString()))
                    return;
            }
            json.append("\"" + name + "\":");

            String sanitizedValue = StringUtil.escape(value.toString(), false);

            if (value instanceof String) {
                json.append("\"");
                json.append(sanitizedValue);
                json.append("\"");
            } else {
                json.append(sanitizedValue);
            }

            // Every field ends with a comma; closeJson removes the last one.
            json.append(",");
        }
    }

    /**
     * closes a JWT payload
     * 
     * @param json
     */
    private String closeJson(StringBuilder json) {
        // Drops a trailing comma and adds the closing brace. With no fields, "{" becomes "{}".
        String closeBrace = "}";

        if (json.substring(json.length() - 1).equals(",")) {
            json.delete(json.length() - 1, json.length());
        }

        // Leaves the text alone if it already ends in a brace, so a second call adds no second
        // brace.
        if (!json.substring(json.length() - 1).equals(closeBrace)) {
            json.append("}");
        }
        return json.toString();
    }

    /**
     * Builds the JWT token
     * 
     * @throws ApiException2
     */
    private String buildToken() throws ApiException2 {
        String encodedClaims;
        String encodedHeader;
        String encodedSignature;
        String unsignedToken;

        int jwtCertStoreType = this.params.getJwtCertStoreType();

        String jwtCertStorePath = this.params.getJwtCertStore();

        String jwtCertStorePassword = this.params.getJwtCertStorePassword();

        String jwtCertSubject = this.params.getJwtCertSubject();

        // Get the signing algorithm -- Right now the only signing algorithm supported
        // is "RS256"
        String jwtSignatureType = this.params.getJwtSignatureAlgorithm();

        // Checked before the header and claims are built, so a missing store setting fails before
        // any work is done.
        if (StringUtil.isEmpty(jwtCertStorePath) || StringUtil.isEmpty(jwtCertStorePassword) || StringUtil.isEmpty(jwtCertSubject)
                || jwtCertStoreType <= 0)
            throw ErrorBuilder.create("OAuthException",
                    "The OAuth JWT Store Path, OAuth JWT Store Password, OAuth JWT Scope properties must be specified.",
                    new Object[0]);

        // First part of token is header
        encodedHeader = StringUtil.base64UrlEncode(this.buildHeader());

        // Second part of token is claims
        encodedClaims = StringUtil.base64UrlEncode(this.buildClaims());

        // The signature covers the base64url header and claims joined by a dot, exactly as they
        // appear in the token.
        unsignedToken = encodedHeader + "." + encodedClaims;

        byte[] signature;

        // Only RS256 gets this far; any other value, or none, is rejected before signing.
        if (StringUtil.isEmpty(jwtSignatureType) || !jwtSignatureType.equals("RS256"))
            throw ErrorBuilder.create("OAuthException", "Unknown JWT signature algorithm.", new Object[0]);

        signature = sign(unsignedToken, jwtCertStoreType, jwtCertStorePath, jwtCertStorePassword, jwtCertSubject);

        encodedSignature = StringUtil.base64UrlEncodeBytes(signature);

        // Third part of token is signature. The signature is provided in the
        // byte[] signature variable
        return encodedHeader + "." + encodedClaims + "." + encodedSignature;
    }
}
