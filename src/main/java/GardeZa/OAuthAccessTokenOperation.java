/*
 * Gets an OAuth access token and publishes the result as operation outputs. getName returns the
 * operation descriptor. apply merges inputs, attributes and connection defaults into one settings
 * object, builds OAuth parameters from it and requests the token. It then writes the token, the
 * secret and every returned parameter as outputs and pushes them once at the end.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

public class OAuthAccessTokenOperation implements ExpressionSource {
  @Override
  public String getName() {
    return "<rsb:info desc='For OAuth 1.0, exchange a request token for an access token. For OAuth 2.0, get an access token or get a new access token with the refresh token.'><ns name=http://www.vendor.example/ns?OauthOps/v2/><input name='AuthMode'                 desc='The OAuth authentication flow. If you choose the App mode, this operation will launch your browser and prompt you to authenticate with your account credentials. Set this parameter to Web to authenticate a Web app.' def='APP'/><input name='OAuthAccessTokenUrl'      desc='The URL where the request for the access token is made. In OAuth 1.0, the authorized request token is exchanged for the access token.' /><input name='Verifier'                 desc=' The verifier code obtained when the user grants permissions to your app. In the OAuth 2.0 code grant type, the verifier code is located in the code query string parameter of the callback URL. In OAuth 1.0, the verifier is located in the oauth_verifier query string parameter of the callback URL.'/><input name='OAuthVersion'             desc='The OAuth version.'  values='1.0,2.0'/><input name='OAuthClientId'            desc='The client Id obtained when you register an application. Also called a consumer key.'/><input name='OAuthClientSecret'        desc='The client secret obtained when you register an application. Also called a consumer secret.'/><input name='OAuthRefreshToken'        desc='A token that may be used to obtain a new access token.'/><input name='CallbackUrl'              desc='The URL to be used as a trusted redirect URL, where the user will return with the token that verifies that they have granted your app access. This value must match the callback URL you specify when you register an app. Note that your data source may additionally require the port.' /><input name='OtherOptions'             desc='Other options to control the behavior of OAuth.'/><input name='OAuthParam:*'             desc='Other parameters.'/><input name='OAuthAuthorizationUrl'    desc='The URL where the user logs into the service and grants permissions to the application. In OAuth 1.0, if permissions are granted the request token is authorized.'/><input name='OAuthAccessToken'         desc='The request token. OAuth 1.0 only.'/><input name='OAuthAccessTokenSecret'   desc='The request token secret. OAuth 1.0 only.'/><input name='SignMethod'               desc='The signature method used to calculate the signature for OAuth 1.0.' values='HMAC-SHA1,PLAINTEXT' default='HMAC-SHA1' /><input name='OAuthRequestTokenUrl'     desc='The URL where the request for the request token is made. OAuth 1.0 only. Required for OAuth 1.0. '/><input name='Cert'                     desc='Path for the PFX personal certificate file. OAuth 1.0 only.' /><input name='CertPassword'             desc='Personal certificate password. OAuth 1.0 only.' /><input name='GrantType'                desc='Authorization grant type. OAuth 2.0 only.' values='CODE,PASSWORD,CLIENT,REFRESH' default='CODE' /><input name='PostData'                 desc='The HTTP POST data.'/><input name='timeout'           desc='The timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' /><input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='The port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='The user Id used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='The password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The authentication scheme of the proxy server.'  values='BASIC,DIGEST,PROPRIETARY,NONE,NTLM,NEGOTIATE' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The SSL type of the proxy server.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/><input name='firewall_server'   desc='The IP address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='The port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='The user Id used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='The password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/><input name=logfile                   desc='Specifies a file where the request and response XML are logged.'/><output name='OAuthAccessToken'        desc='The access token.'/><output name='OAuthAccessTokenSecret'  desc='The access token secret.'/><output name='OAuthRefreshToken'       desc='A token that may be used to obtain a new access token.'/><output name='ExpiresIn'               desc='The remaining lifetime on the access token.'/><output name='OAuthParam:*'            desc='Other parameters sent from the server.'/></rsb:info>";
  }

  @Override
  public void apply(TableAccessor accessor) throws ApiException2 {
    // Attributes are merged over the inputs, and only then are connection and command defaults
    // applied. The required-URL check below therefore sees the fully combined settings.
    ConnectionSettings4 settings = accessor.getInputs();
    settings.merge(accessor.getAttributes());
    OAuthSettingsMerger.applyConnectionDefaults(accessor, settings);
    CommandExecutor.applyDefaults(settings);
    if (StringUtil.isNullOrEmpty(settings.getAttribute("OAuthAccessTokenUrl"))) {
      throw new ApiException2("OAuthOps", "The attribute OAuthAccessTokenUrl is required by GetAccessToken.");
    } else {
      // params is built from the combined settings and also receives the accessor. Its parameter
      // table is then replaced below with the merged OAuthParam:* set.
      OAuthParams2 params = OAuthParams2.fromConfig(settings);
      params.setSettings(accessor);
      // existing holds parameters already carried by params. extra holds OAuthParam:* entries
      // matched from the settings.
      Hashtable existing = params.getParameters();
      Hashtable extra = StringUtil.getMatchingAttributes(settings, "OAuthParam:*");
      Enumeration existingKeys = existing.keys();

      // Explicit OAuthParam:* inputs win over parameters already present
      while(existingKeys.hasMoreElements()) {
        // getMatchingAttributes may return null, so the table is created lazily here. When
        // existing has no keys, the loop body never runs and extra is passed on as it was
        // returned.
        if (extra == null) {
          extra = new Hashtable();
        }

        Object key = existingKeys.nextElement();
        if (!extra.containsKey(key)) {
          extra.put(key, existing.get(key));
        }
      }

      params.setParameters(extra);
      // The grant type decides two things: whether basic authentication is requested, and which
      // mode value requestToken receives.
      String grantType = params.getGrantType();
      // A client grant with no user and no other options gets useBasicAuthToGetToken. Options that
      // are already set are left alone.
      if (grantType.equalsIgnoreCase("client") && StringUtil.isNullOrEmpty(params.getUser()) && StringUtil.isNullOrEmpty(params.getOtherOptions())) {
        params.setOtherOptions("useBasicAuthToGetToken");
      }

      // AuthMode defaults to "Web" and is compared without regard to case, so "app" and "APP" both
      // count. Only a non-client grant in APP mode passes 1 as the last argument; every other
      // combination passes 0. For example, AuthMode "app" with grant "CODE" passes 1, and with
      // grant "client" passes 0.
      if (StringUtil.valueOrDefault(accessor.getInputValue("AuthMode"), "Web").toUpperCase().equals("APP") && !grantType.equalsIgnoreCase("client")) {
        CommandExecutor.requestToken(params, accessor, true, 1);
      } else {
        CommandExecutor.requestToken(params, accessor, true, 0);
      }

      // Token and secret outputs are written only when non-empty, so an empty or missing secret
      // produces no OAuthAccessTokenSecret output.
      if (!StringUtil.isNullOrEmpty(params.getToken())) {
        accessor.setOutput("OAuthAccessToken", params.getToken());
      }

      if (!StringUtil.isNullOrEmpty(params.getTokenSecret())) {
        accessor.setOutput("OAuthAccessTokenSecret", params.getTokenSecret());
      }

      // This walks the parameter table as it stands after requestToken, matching key names without
      // regard to case.
      Enumeration resultKeys = params.getParameters().keys();

      while(resultKeys.hasMoreElements()) {
        String key = (String)resultKeys.nextElement();
        // For example, "expires_in" becomes ExpiresIn, "refresh_token" becomes OAuthRefreshToken,
        // and "scope" becomes "OAuthParam:scope".
        if (key.equalsIgnoreCase("expires_in")) {
          accessor.setOutput("ExpiresIn", (String)params.getParameters().get(key));
        } else if (key.equalsIgnoreCase("refresh_token")) {
          accessor.setOutput("OAuthRefreshToken", (String)params.getParameters().get(key));
        } else {
          accessor.setOutput("OAuthParam:" + key, (String)params.getParameters().get(key));
        }
      }

      // All outputs are set before this single push, so they are emitted together as one result
      // row.
      accessor.pushOutput();
    }
  }
}
