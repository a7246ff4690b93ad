/*
 * Fills a ConnectionSettings4 with OAuth parameters taken from a ConfigSource and the caller's
 * arguments. addTokenParams copies any stored access and refresh tokens and a version, then calls
 * addOAuthParams. That method sets the browser command, the callback URL and the client
 * credentials, and uses encrypted built-in credentials when the config and params give none.
 */
package GardeZa;

public class OAuthParams {
  /**
   * This is the callback URL when the caller passes a null or empty defaultUrl. The parameter of
   * the same name hides it, so the code below reaches it through the class name.
   */
  public static String defaultUrl = "http://localhost:33333";
  public static void addTokenParams(ConfigSource config, ConnectionSettings4 params, String clientId, String clientSecret, String defaultUrl) throws ApiException2{
    if(!StringUtil.isNullOrEmpty(config.getProperty("OAuthAccessToken"))) {
      params.setValue("token", config.getProperty("OAuthAccessToken"));
    }
    if(!StringUtil.isNullOrEmpty(config.getProperty("OAuthRefreshToken"))) {
      params.setValue("refresh_token", config.getProperty("OAuthRefreshToken"));
    }
    params.setValue("version", "2.0");
    addOAuthParams(config, params, clientId,  clientSecret, defaultUrl); 
  }
  
  public static void addOAuthParams(ConfigSource config, ConnectionSettings4 params, String clientId, String clientSecret, String defaultUrl) throws ApiException2 {    
    if(StringUtil.isNullOrEmpty(defaultUrl)){
      defaultUrl = OAuthParams.defaultUrl;
    }
    // Fixed key bytes, turned into a string and passed to CryptoUtil.crypt for both client values.
    byte[] pubKey = new byte[] {'p','l','a','c','e','h','o','l','d','e','r'};
    String encClientId = "";
    String encClientSecret = "";
    // The secret is encrypted only when clientId is non-empty; otherwise both encrypted values
    // stay empty strings. Any failure is rethrown as ApiException2 carrying the error message.
    if(!StringUtil.isNullOrEmpty(clientId)) {      
      try{
      encClientId = StringUtil.bytesToString(CryptoUtil.crypt(StringUtil.bytesToString(pubKey), clientId));
      encClientSecret = StringUtil.bytesToString(CryptoUtil.crypt(StringUtil.bytesToString(pubKey), clientSecret));
      }catch(Exception ex){
        throw new ApiException2("", StringUtil.errorMessage(ex));
      }
    } 
    if(!StringUtil.isNullOrEmpty(config.getProperty("OAuthLaunchBrowserCmd"))) {
      params.setValue("launch_browser_cmd", config.getProperty("OAuthLaunchBrowserCmd"));
    }    
    // Order of choice for the callback URL: a CallbackUrl already in params, then the config's
    // CallbackUrl, then defaultUrl.
    if(!StringUtil.isNullOrEmpty(params.getValue("CallbackUrl"))) {
      params.setValue("callback_url", params.getValue("CallbackUrl"));
    }else if(!StringUtil.isNullOrEmpty(config.getProperty("CallbackUrl"))) {
      params.setValue("callback_url", config.getProperty("CallbackUrl"));
    }else{
      params.setValue("callback_url", defaultUrl);
    }
    if(!StringUtil.isNullOrEmpty(config.getProperty("oauthclientid"))) {
      params.setValue("client_id", config.getProperty("oauthclientid"));
    }
    if(!StringUtil.isNullOrEmpty(config.getProperty("oauthclientsecret"))) {
      params.setValue("client_secret", config.getProperty("oauthclientsecret"));
    }    
    // Fall back to the built-in client credentials when none are configured.
    if(StringUtil.isNullOrEmpty(params.getValue("client_id")) && StringUtil.isNullOrEmpty(params.getValue("client_secret"))) {
      params.setValue("client_id", encClientId);
      params.setValue("client_secret", encClientSecret);   
      params.setValue("IsCDataOAuth", "true");
    }
    
  }
}
