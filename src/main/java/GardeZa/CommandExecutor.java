package GardeZa;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Helpers of the OAuth operations.
 */
public class CommandExecutor {

  /**
   * RFC 3986 percent encoding of a value, as OAuth 1.0 signs it: "a b*~" gives "a%20b%2A~".
   */
  public static String urlEncode(String s) {
    return StringUtil.percentEncode(s, true);
  }

  /**
   * Operation inputs (as the OAuth operations describe them) and the setting keys that
   * OAuthParams2.fromConfig reads from them.
   */
  private static final String[][] INPUT_KEYS = {
    {"OAuthAccessTokenUrl", "access_token_url"},
    {"OAuthAuthorizationUrl", "authorize_url"},
    {"OAuthRequestTokenUrl", "request_token_url"},
    {"Verifier", "verifier"},
    {"OAuthVersion", "version"},
    {"OAuthClientId", "client_id"},
    {"OAuthClientSecret", "client_secret"},
    {"OAuthRefreshToken", "refresh_token"},
    {"OAuthAccessToken", "token"},
    {"OAuthAccessTokenSecret", "token_secret"},
    {"CallbackUrl", "callback_url"},
    {"OtherOptions", "other_options"},
    {"SignMethod", "sign_method"},
    {"GrantType", "grant_type"},
    {"PostData", "post_data"}
  };

  /**
   * Copies the operation inputs to the setting keys the OAuth parameters are read from, where
   * that key is still empty, then fills the documented defaults: HMAC-SHA1 signing and the code
   * grant.
   */
  public static void applyDefaults(ConnectionSettings4 settings) throws ApiException2 {
    for (int i = 0; i < INPUT_KEYS.length; i++) {
      String value = settings.getValue(INPUT_KEYS[i][0]);
      if (!StringUtil.isNullOrEmpty(value) && StringUtil.isNullOrEmpty(settings.getValue(INPUT_KEYS[i][1]))) {
        settings.setValue(INPUT_KEYS[i][1], value);
      }
    }
    if (StringUtil.isNullOrEmpty(settings.getValue("sign_method"))) {
      settings.setValue("sign_method", "HMAC-SHA1");
    }
    if (StringUtil.isNullOrEmpty(settings.getValue("grant_type"))) {
      settings.setValue("grant_type", "CODE");
    }
  }

  /**
   * A client loaded with the credentials, tokens, signing and grant of the parameters.
   */
  private static OAuthClient2 createClient(OAuthParams2 params) throws ApiException2 {
    OAuthClient2 client = new OAuthClient2(params.getSettings());
    client.setOauthVersion(params.getVersion());
    client.setClientId(params.getClientId());
    client.setClientSecret(params.getClientSecret());
    client.setToken(params.getToken());
    client.setTokenSecret(params.getTokenSecret());
    client.setSignatureMethod(params.getSignMethod());
    client.setCallbackUrl(params.getCallbackUrl());
    client.setScope(params.getScope());
    if (!StringUtil.isNullOrEmpty(params.getGrantType())) {
      client.setGrantType(params.getGrantType());
    }
    return client;
  }

  /**
   * Moves the response of the client into the parameters: the token and token secret, and every
   * other returned name and value as the parameter list.
   */
  private static void readResponse(OAuthClient2 client, OAuthParams2 params) {
    params.setToken(client.getToken());
    params.setTokenSecret(client.getTokenSecret());
    Hashtable returned = new Hashtable();
    for (int i = 0; i < client.getParameterCount(); i++) {
      String name = client.getParameterName(i);
      String value = client.getParameterValue(i);
      String key = name == null ? "" : name.toLowerCase();
      if (!StringUtil.isNullOrEmpty(name) && value != null
          && !key.equals("access_token") && !key.equals("oauth_token") && !key.equals("oauth_token_secret")) {
        returned.put(name, value);
      }
    }
    params.setParameters(returned);
  }

  private static boolean hasOption(OAuthParams2 params, String option) {
    String options = params.getOtherOptions();
    return !StringUtil.isNullOrEmpty(options) && options.toLowerCase().indexOf(option.toLowerCase()) >= 0;
  }

  /**
   * Authorization step (GetOAuthAuthorizationURL): for OAuth 1.0 a request token is fetched from
   * request_token_url first; the outputs are the authorization URL ("url"), the request token
   * and secret and the other response parameters as "param:NAME".
   * The meaning of the third argument cannot be read off its one caller (false); it is not used.
   */
  public static void execute(OAuthParams2 params, TableAccessor accessor, boolean flag) throws ApiException2 {
    accessor.setOutput("url", authorizationUrl(params));
    if (!StringUtil.isNullOrEmpty(params.getToken())) {
      accessor.setOutput("token", params.getToken());
    }
    if (!StringUtil.isNullOrEmpty(params.getTokenSecret())) {
      accessor.setOutput("token_secret", params.getTokenSecret());
    }
    if (params.getVersion().startsWith("1")) {
      Enumeration keys = params.getParameters().keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        accessor.setOutput("param:" + key, (String)params.getParameters().get(key));
      }
    }
    accessor.pushOutput();
  }

  /**
   * The authorization URL of the parameters; for OAuth 1.0 the request token is fetched from
   * request_token_url first and left on the parameters with the other response parameters.
   */
  static String authorizationUrl(OAuthParams2 params) throws ApiException2 {
    OAuthClient2 client = createClient(params);
    if (params.getVersion().startsWith("1")) {
      // The param:* inputs, when given, make up the query of the authorization URL (a "token"
      // value of "fromresponse" stands for the request token); otherwise it carries oauth_token.
      Hashtable extra = params.getParameters() == null ? new Hashtable() : new Hashtable(params.getParameters());
      client.requestRequestToken(params.getRequestTokenUrl());
      readResponse(client, params);
      return client.getAuthorizationUrl(params.getAuthorizeUrl(), extra);
    }
    addRequestParameters(client, params);
    return client.getAuthorizationUrl(params.getAuthorizeUrl(), new Hashtable());
  }

  /** The scope and the extra parameters (param:*, state) are sent with a 2.0 request. */
  private static void addRequestParameters(OAuthClient2 client, OAuthParams2 params) {
    if (!StringUtil.isNullOrEmpty(params.getScope())) {
      client.setParameter("scope", params.getScope());
    }
    Hashtable extra = params.getParameters();
    if (extra != null) {
      Enumeration keys = extra.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        client.setParameter(key, (String)extra.get(key));
      }
    }
  }

  /**
   * Token step (GetOAuthAccessToken): exchanges the verifier, the refresh token, the user's
   * password or the client credentials for an access token at access_token_url and leaves the
   * token, its secret and the response parameters on params. Mode 1 is the App flow: for the
   * code grant with no verifier yet, the authorization URL is opened in the browser and the
   * verifier is taken from the redirect to the local callback URL first.
   * The meaning of the third argument cannot be read off its one caller (true); it is not used.
   */
  public static void requestToken(OAuthParams2 params, TableAccessor accessor, boolean flag, int mode) throws ApiException2 {
    OAuthClient2 client = createClient(params);
    String grantType = StringUtil.isNullOrEmpty(params.getGrantType()) ? "code" : params.getGrantType().toLowerCase();
    boolean useBasicAuth = hasOption(params, "useBasicAuthToGetToken");
    if (params.getVersion().startsWith("1")) {
      client.requestAccessToken(params.getAccessTokenUrl(), params.getVerifier(), null, false, false, null, null, null);
    } else if (grantType.equals("password")) {
      client.requestTokenByPassword(params.getAccessTokenUrl(), params.getUser(), params.getPassword(), params.getScope(), new Hashtable(), useBasicAuth);
    } else {
      String verifier = params.getVerifier();
      if (mode == 1 && grantType.equals("code") && StringUtil.isNullOrEmpty(verifier)) {
        verifier = authorizeInBrowser(params);
        params.setVerifier(verifier);
        client = createClient(params);
      }
      if (!StringUtil.isNullOrEmpty(params.getPostData())) {
        client.setRequestBody(params.getPostData());
        client.setContentType("application/x-www-form-urlencoded");
      }
      addRequestParameters(client, params);
      client.requestAccessToken(params.getAccessTokenUrl(), verifier, params.getRefreshToken(), false, useBasicAuth, params.getRequestHeaders(), new Hashtable(), new Hashtable());
    }
    readResponse(client, params);
  }

  /**
   * App flow: listens on the callback URL (http://127.0.0.1 on a free port when none is given),
   * opens the authorization URL with the launch_browser_cmd command or the desktop browser and
   * waits webservertimeout seconds for the redirect that carries the code.
   */
  private static String authorizeInBrowser(final OAuthParams2 params) throws ApiException2 {
    final String[] result = new String[2];
    final CountDownLatch done = new CountDownLatch(1);
    HttpServer server;
    try {
      int port = 0;
      String path = "/";
      if (!StringUtil.isNullOrEmpty(params.getCallbackUrl())) {
        URI callback = URI.create(params.getCallbackUrl());
        port = callback.getPort() < 0 ? 80 : callback.getPort();
        if (!StringUtil.isNullOrEmpty(callback.getPath())) {
          path = callback.getPath();
        }
      }
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      if (StringUtil.isNullOrEmpty(params.getCallbackUrl())) {
        params.setCallbackUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
      }
      server.createContext(path, (HttpExchange exchange) -> {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
          String[] pairs = query.split("&");
          for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            String name = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
            String value = eq < 0 ? "" : StringUtil.urlDecode(pairs[i].substring(eq + 1));
            if (name.equals("code")) {
              result[0] = value;
            } else if (name.equals("error")) {
              result[1] = value;
            }
          }
        }
        byte[] page = (result[0] != null ? params.getSuccessMessage() : params.getFailureMessage()).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        OutputStream out = exchange.getResponseBody();
        out.write(page);
        out.close();
        if (result[0] != null || result[1] != null) {
          done.countDown();
        }
      });
      server.start();
    } catch (IOException e) {
      throw ExceptionFactory.create("OAuthException", "Cannot listen on the callback URL: " + e.getMessage(), new Object[0]);
    }
    try {
      OAuthClient2 client = createClient(params);
      addRequestParameters(client, params);
      String url = client.getAuthorizationUrl(params.getAuthorizeUrl(), new Hashtable());
      try {
        if (!StringUtil.isNullOrEmpty(params.getLaunchBrowserCmd())) {
          Runtime.getRuntime().exec(new String[] { params.getLaunchBrowserCmd(), url });
        } else {
          java.awt.Desktop.getDesktop().browse(URI.create(url));
        }
      } catch (Exception e) {
        throw ExceptionFactory.create("OAuthException", "Cannot launch the browser to " + url + ": " + e.getMessage(), new Object[0]);
      }
      try {
        done.await(params.getWebServerTimeout(), TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    } finally {
      server.stop(0);
    }
    if (result[0] == null) {
      throw ExceptionFactory.create("OAuthException", result[1] != null ? "Authorization failed: " + result[1] : "No authorization code was received in time.", new Object[0]);
    }
    return result[0];
  }
}
