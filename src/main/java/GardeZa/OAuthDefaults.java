package GardeZa;

/**
 * OAuth 2.0 settings of Google Drive (gdrive:// data sources and the googleauth operations):
 * Google's authorization and token endpoints, filled in only where no value is given.
 */
public class OAuthDefaults {

  public static final String AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/auth";
  public static final String ACCESS_TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

  /** Sets name to value when the record has no value for it yet. */
  static void fill(ConnectionSettings4 rec, String name, String value) throws ApiException2 {
    if (StringUtil2.isEmpty(rec.getValue(name)) && !StringUtil2.isEmpty(value)) {
      rec.setValue(name, value);
    }
  }

  /**
   * Fills the provider endpoints, version 2.0 and the connection's client credentials and browser command
   * into an OAuth operation record, under the keys the authorize step reads (authorize_url,
   * client_id, ...) and the endpoint input the token step requires (OAuthAccessTokenUrl).
   */
  static void applyProvider(TableAccessor request, ConnectionSettings4 rec, String authorizeUrl, String accessTokenUrl) throws ApiException2 {
    fill(rec, "authorize_url", authorizeUrl);
    fill(rec, "access_token_url", accessTokenUrl);
    fill(rec, "OAuthAuthorizationUrl", authorizeUrl);
    fill(rec, "OAuthAccessTokenUrl", accessTokenUrl);
    fill(rec, "version", "2.0");
    fill(rec, "OAuthVersion", "2.0");
    Object connection = request.getObject("connection");
    if (connection instanceof RemoteFileService) {
      RemoteFileService props = (RemoteFileService) connection;
      fill(rec, "client_id", props.getProperty("OAuthClientId"));
      fill(rec, "client_secret", props.getProperty("OAuthClientSecret"));
      fill(rec, "launch_browser_cmd", props.getProperty("OAuthLaunchBrowserCmd"));
    }
  }

  /** Google endpoints and version 2.0 for the record of a gdrive:// connection. */
  public static void applyOAuthSettings(RemoteFileService props, ConnectionSettings4 record) throws ApiException2 {
    fill(record, "authorize_url", AUTHORIZE_URL);
    fill(record, "access_token_url", ACCESS_TOKEN_URL);
    fill(record, "version", "2.0");
  }

  /** Google endpoints and the connection's OAuth settings for a googleauth operation. */
  public static void applyConnectionOAuth(TableAccessor request, ConnectionSettings4 rec) throws ApiException2 {
    applyProvider(request, rec, AUTHORIZE_URL, ACCESS_TOKEN_URL);
  }
}
