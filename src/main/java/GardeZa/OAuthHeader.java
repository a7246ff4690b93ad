package GardeZa;

/**
 * Value of the Authorization header of one request made with the OAuth settings: for 1.0 the
 * signed oauth_* parameters of the verb and URL, for 2.0 the bearer token.
 */
class OAuthHeader {
  public static String create(OAuthParams2 params, String verb, String url) throws ApiException2 {
    OAuthClient2 client = new OAuthClient2(params.getSettings());
    client.setOauthVersion(params.getVersion());
    client.setClientId(params.getClientId());
    client.setClientSecret(params.getClientSecret());
    client.setToken(params.getToken());
    client.setTokenSecret(params.getTokenSecret());
    client.setSignatureMethod(params.getSignMethod());
    client.setTokenLocation("Header");
    return client.buildSignedUrl(verb, url);
  }
}
