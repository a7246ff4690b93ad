package GardeZa;

/**
 * OAuth 2.0 settings of Box (box:// data sources and the boxauth operations): Box's
 * authorization and token endpoints, filled in only where no value is given.
 */
public class BoxOAuth {

  public static final String AUTHORIZE_URL = "https://account.box.com/api/oauth2/authorize";
  public static final String ACCESS_TOKEN_URL = "https://api.box.com/oauth2/token";

  /** Box endpoints and version 2.0 for the record of a box:// connection. */
  public static void applyOAuthSettings(RemoteFileService props, ConnectionSettings4 record) throws ApiException2 {
    OAuthDefaults.fill(record, "authorize_url", AUTHORIZE_URL);
    OAuthDefaults.fill(record, "access_token_url", ACCESS_TOKEN_URL);
    OAuthDefaults.fill(record, "version", "2.0");
  }

  /**
   * Box endpoints and the connection's OAuth settings for a boxauth operation; the refresh
   * operation reads access_token_url, client_id and client_secret from the same record.
   */
  public static void applyOAuthFromContext(TableAccessor request, ConnectionSettings4 rec) throws ApiException2 {
    OAuthDefaults.applyProvider(request, rec, AUTHORIZE_URL, ACCESS_TOKEN_URL);
  }
}
