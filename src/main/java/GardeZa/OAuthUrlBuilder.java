package GardeZa;

/**
 * Builds the authorization URL of an OAuth authorization step.
 */
public class OAuthUrlBuilder {

  /**
   * The authorization URL of the parameters (for OAuth 1.0 after fetching the request token).
   * The input and the flag (true at its one caller) don't change the URL; the step reads the
   * inputs into the parameters before.
   */
  public static String buildAuthorizationUrl(OAuthParams2 params, TableAccessor input, boolean flag) throws ApiException2 {
    return CommandExecutor.authorizationUrl(params);
  }
}
