/*
 * Builds an OAuth 2.0 authorization URL from the input and emits it as the "url" value of one
 * pushed output item.
 */
package GardeZa;

public class OAuthAuthorizeStep implements ExpressionSource {

  public static final String callbackUrlKey = "CallbackUrl";

  @Override
  public void apply(TableAccessor settings) throws ApiException2 {
    OAuthParams2 auth = OAuthParams2.fromSettings(settings);
    String authorizeUrl = buildAuthorizeUrl(auth, settings);

    settings.setOutputValue("url", authorizeUrl);
    settings.pushOutputItem();
  }

  /**
   * Copies the input item's attributes onto the output item first, then sets the version and
   * authorize URL; scope and grant_type are added only when non-empty.
   */
  public String buildAuthorizeUrl(OAuthParams2 auth, TableAccessor input) throws
      ApiException2 {
    ConnectionSettings4 from = input.getInputItem();
    StringUtil.copyAttributes(input.getOutputItem(), from, false);

    auth.setVersion("2.0");
    auth.setAuthorizeUrl(input.getInputValue("authorize_url"));
    if (! ( StringUtil.isNullOrEmpty(input.getInputValue("scope")))) {
      auth.getParameters().put("scope", input.getInputValue("scope"));
    }
    if (! ( StringUtil.isNullOrEmpty(input.getInputValue("grant_type")))) {
      auth.getParameters().put("grant_type", input.getInputValue("grant_type"));
    }
    return OAuthUrlBuilder.buildAuthorizationUrl(auth, input, true);
  }

  @Override
  public String getName() {
    return "";
  }
}
