package LanneTro;

/**
 * Builds the WS-Trust (February 2005) SOAP 1.2 messages of the SAML client: the issue request to
 * a security token service authenticated with a WS-Security username token, and the request to
 * the service token endpoint carrying the token the first service issued.
 */
class TokenBuilder
{
	private static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
	private static final String WSA_NS = "http://www.w3.org/2005/08/addressing";
	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String WSP_NS = "http://schemas.xmlsoap.org/ws/2004/09/policy";
	private static final String WST_NS = "http://schemas.xmlsoap.org/ws/2005/02/trust";
	private static final String ISSUE_ACTION = WST_NS + "/RST/Issue";

	/**
	 * A username token with the given id.
	 */
	public static String buildUsernameToken(String user, String password, String id)
	{
		return "<wsse:UsernameToken wsu:Id=\"" + xml(id) + "\" xmlns:wsse=\"" + WSSE_NS + "\" xmlns:wsu=\"" + WSU_NS + "\">"
			+ "<wsse:Username>" + xml(user) + "</wsse:Username>"
			+ "<wsse:Password>" + xml(password) + "</wsse:Password>"
			+ "</wsse:UsernameToken>";
	}

	/**
	 * The issue request for a SAML token (samlVersion 0 = SAML 1.1, else 2.0) that applies to
	 * appliesTo, sent to the service at stsUrl; times holds the creation and expiry time stamps.
	 */
	public static String buildIssueRequest(String[] times, String user, String password, String appliesTo, String stsUrl, int samlVersion)
	{
		String tokenType = samlVersion == 0 ? "urn:oasis:names:tc:SAML:1.0:assertion" : "urn:oasis:names:tc:SAML:2.0:assertion";
		String security = buildTimestamp(times) + buildUsernameToken(user, password, "user");
		return envelope(stsUrl, security,
			"<wst:RequestSecurityToken xmlns:wst=\"" + WST_NS + "\">"
			+ "<wst:RequestType>" + WST_NS + "/Issue</wst:RequestType>"
			+ appliesTo(appliesTo)
			+ "<wst:KeyType>" + WST_NS + "/Bearer</wst:KeyType>"
			+ "<wst:TokenType>" + tokenType + "</wst:TokenType>"
			+ "</wst:RequestSecurityToken>");
	}

	/**
	 * The request to the service token endpoint url with the issued token, for the service at
	 * address under the given policy.
	 */
	public static String buildServiceRequest(String[] times, String token, String requestId, String address, String url, String policy)
	{
		return envelope(url, buildTimestamp(times) + token,
			"<wst:RequestSecurityToken Id=\"" + xml(requestId) + "\" xmlns:wst=\"" + WST_NS + "\">"
			+ "<wst:RequestType>" + WST_NS + "/Issue</wst:RequestType>"
			+ appliesTo(address)
			+ "<wsp:PolicyReference URI=\"" + xml(policy) + "\" xmlns:wsp=\"" + WSP_NS + "\"/>"
			+ "</wst:RequestSecurityToken>");
	}

	private static String envelope(String to, String security, String body)
	{
		return "<s:Envelope xmlns:s=\"" + SOAP_NS + "\" xmlns:a=\"" + WSA_NS + "\">"
			+ "<s:Header>"
			+ "<a:Action s:mustUnderstand=\"1\">" + ISSUE_ACTION + "</a:Action>"
			+ "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
			+ "<a:To s:mustUnderstand=\"1\">" + xml(to) + "</a:To>"
			+ "<wsse:Security s:mustUnderstand=\"1\" xmlns:wsse=\"" + WSSE_NS + "\">" + security + "</wsse:Security>"
			+ "</s:Header>"
			+ "<s:Body>" + body + "</s:Body>"
			+ "</s:Envelope>";
	}

	private static String buildTimestamp(String[] times)
	{
		return "<wsu:Timestamp wsu:Id=\"_0\" xmlns:wsu=\"" + WSU_NS + "\">"
			+ "<wsu:Created>" + times[0] + "Z</wsu:Created>"
			+ "<wsu:Expires>" + times[1] + "Z</wsu:Expires>"
			+ "</wsu:Timestamp>";
	}

	private static String appliesTo(String address)
	{
		return "<wsp:AppliesTo xmlns:wsp=\"" + WSP_NS + "\"><a:EndpointReference><a:Address>" + xml(address)
			+ "</a:Address></a:EndpointReference></wsp:AppliesTo>";
	}

	private static String xml(String text)
	{
		return StringUtil.xmlEncode(text == null ? "" : text, true);
	}
}
