/*
 * Describes and runs an OAuth operation that produces a user authorization URL. getName returns a
 * fixed rsb:info markup block that lists the accepted inputs, with their defaults and allowed
 * values, and the outputs. apply reads the operation's parameters from the given TableAccessor
 * through OAuthParams2.fromSettings and hands them, with the same accessor, to
 * CommandExecutor.execute. The two methods share no state, so the description does not depend on
 * the settings.
 */
package GardeZa;

/**
 * OAuth Command to obtain the authorization Url. 
 */
public class OAuthAuthorizeCommand implements ExpressionSource
{
	
	/* (non-Javadoc)
	 * @see GardeZa.ExpressionSource#getName()
	 */
	@Override
	public String getName()
	{
		// The markup is rebuilt on every call from constant text, so every call returns the same
		// string.
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info desc='Generates the user authorization URL. OAuth 2.0 will not access the network in this operation.'>");
		sb.append("<ns prefix=oauth name=http://www.vendor.example/ns?OauthOps/v1/>");
		
		/* Input */
		sb.append("<input name='authorize_url' required='true' desc='The URL to allow user authorization.'/>");
		sb.append("<input name='client_id' required='true' desc='The client Id.'/>");
		// An input with a values attribute lists its allowed choices as comma-separated text, and
		// default names its stated fallback.
		sb.append("<input name='version' values='1.0,2.0' default='1.0' desc='The OAuth version.'/>");
		sb.append("<input name='callback_url' desc='The callback URL.' default='http://127.0.0.1/' />");
		
		// client_secret, request_token_url, sign_method, cert, cert_password and param:* are
		// described as OAuth 1.0 inputs, while grant_type further down is described as OAuth 2.0
		// only.
		sb.append("<input name='client_secret' desc='The client secret. Required for OAuth 1.0.'/>");
		sb.append("<input name='other_options' desc='Other options to control the behavior of OAuth.'/>");
		sb.append("<input name='request_token_url' desc='The request URL. Required for OAuth 1.0. OAuth 1.0 only.'/>");
		sb.append("<input name='sign_method' values='HMAC-SHA1,RSA-SHA1,PLAINTEXT' default='HMAC-SHA1' desc='The signature method used to calculate the signature for OAuth 1.0.' />");
		sb.append("<input name='cert' desc='Path for the personal certificate PFX file. OAuth 1.0 only.' />");
		sb.append("<input name='cert_password' desc='Personal certificate password. OAuth 1.0 only.' />");
		sb.append("<input name='param:*' desc='Other parameters. OAuth 1.0 only.'/>");
		
		// As described, a timeout of 0 means no limit, and the default is 60 seconds.
		sb.append("<input name='timeout'           desc='The timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
		// The proxy inputs, all in one appended string, name their backing setting through source,
		// except proxy_authscheme, proxy_authtoken and proxy_ssltype.
		sb.append("<input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='The port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='The user Id used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='The password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The authentication scheme of the proxy server.'  values='BASIC,DIGEST,PROPRIETARY,NONE,NTLM,NEGOTIATE' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The SSL type of the proxy server.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
		// The firewall_server input reads the firewall_host setting, so here the input name and
		// the setting name differ.
		sb.append("<input name='firewall_server'   desc='The IP address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='The port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='The user Id used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='The password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
		sb.append("<input name=logfile desc='Specifies a file where the request and response XML are logged.'/>");
		sb.append("<input name='grant_type' values='Code,Implicit' default='Code' desc='Authorization grant type. OAuth 2.0 only.'/>");

		/* Output */
		sb.append("<output name='url' desc='The URL used to authorize the user.'/>");
		// token, token_secret and param:* are described as OAuth 1.0 outputs, while url carries no
		// version restriction.
		sb.append("<output name='token' desc='The request token. OAuth 1.0 only.'/>");
		sb.append("<output name='token_secret' desc='The request token secret. OAuth 1.0 only.'/>");
		sb.append("<output name='param:*' desc='Other parameters sent from the server. OAuth 1.0 only.'/>");
		
		sb.append("</rsb:info>");
		
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see GardeZa.ExpressionSource#apply(GardeZa.TableAccessor)
	 */
	@Override
	public void apply(TableAccessor data) throws ApiException2
	{
		// The settings are parsed into OAuthParams2 before execution starts, and an ApiException2
		// from either call passes straight to the caller.
		OAuthParams2 op = OAuthParams2.fromSettings(data);
		CommandExecutor.execute(op, data, false);
	}
}
