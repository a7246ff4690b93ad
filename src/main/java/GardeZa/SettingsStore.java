/*
 * Declares the store of request settings used to reach a remote service. It covers the
 * request-token, authorize and access-token URLs, client credentials, tokens and their parameters,
 * JWT signing and certificate-store settings, certificate bytes, headers and response maps, and
 * logging options. The URL and option getters, setOptionChecked, setCallbackUrl, setOtherOptions,
 * setRefreshToken and openCertificateStream declare ApiException2; the rest declare no checked
 * exception.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

interface SettingsStore {
   void setColumnMetaData(ColumnMetaDataAccess metaData);

   /**
    * Unlike setOptionChecked, declares no checked exception.
    */
   void setOption(String name, String value);

   void setOptionChecked(String name, String value) throws ApiException2;

   void setNamedOption(String name, String value);

   String getAccessTokenUrl() throws ApiException2;

   String getOptionValue(String name) throws ApiException2;

   String getRequestTokenUrl() throws ApiException2;

   String getOptionByName(String name) throws ApiException2;

   String getAuthorizeUrl() throws ApiException2;

   String getFormatOption(String name) throws ApiException2;

   String getVersion() throws ApiException2;

   String getDynamicOption(String name) throws ApiException2;

   String getUser() throws ApiException2;

   String getScopeOption(String name) throws ApiException2;

   String getClientIdOption(String name) throws ApiException2;

   void clear();

   String getClientSecret();

   int getMethodCode();

   String getLaunchBrowserCmd();

   String getToken();

   String getTokenSecret();

   /**
    * The certificate is offered both as raw bytes and, through openCertificateStream, as a stream
    * that may throw ApiException2.
    */
   byte[] getCertificateBytes();

   ByteArrayInputStream openCertificateStream() throws ApiException2;

   Hashtable getPostDataMap();

   Hashtable getRedirectMap();

   String getParameterText();

   String getRequestHeaderText();

   String getResponseHeaderText();

   void setCallbackUrl(String value) throws ApiException2;

   String getAudienceText();

   void setToken(String value);

   Hashtable getTokenParams();

   void setTokenParams(Hashtable params);

   String getAuthorizationCode();

   void setTokenSecret(String value);

   String getOauthUseJwtText();

   /**
    * The sign method is set by name but read back as an int through getSignMethodCode.
    */
   void setSignMethodByName(String name);

   String getJwtIssuer();

   void setGrantType(String value);

   String getSessionParamsText();

   void setRedirectUrl(String value);

   int getSignMethodCode();

   void setResponseCode(int code);

   String getJwtScope();

   void setJwtIssuer(String value);

   String getJwtSignatureAlgorithm();

   void setJwtSubject(String value);

   String getJwtValidityTime();

   void setJwtAudience(String value);

   String getJwtCertStore();

   void setJwtScope(String value);

   void setJwtSignatureAlgorithm(String value);

   String getJwtCertStoreType();

   String getJwtCertStorePassword();

   void setJwtCertStore(String value);

   int getJwtCodeValue();

   /**
    * The timeout is set as an int but read back as a String.
    */
   void setWebServerTimeout(int timeout);

   /**
    * The store type is set by name, with no matching getter that returns a code.
    */
   void setJwtCertStoreTypeByName(String name);

   String getSuccessMessage();

   void setJwtCertStorePassword(String value);

   String getFailureMessage();

   String getOtherOptions();

   void setJwtCertSubject(String value);

   Hashtable getResponseMap();

   void setSessionParams(Hashtable params);

   void setPair(String name, String value);

   int getResponseCodeValue();

   void setResultCode(int code);

   String getVerbosity();

   void setOtherOptions(String value) throws ApiException2;

   String getHideRequestFromLog();

   void setRefreshToken(String value) throws ApiException2;

   String getWebServerTimeout();

   void setLogFile(String value);

   String getSslCert();

   boolean isRequestHidden();

   void setOauthUseJwt(boolean value);

   String getFirewallType();

   void setVerbosity(String value);
}
