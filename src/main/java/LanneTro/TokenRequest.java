package LanneTro;

/**
 * Verifies the XML signature of a SAML assertion for the SAML client and keeps the certificate
 * that signed it; error 606 tells that the assertion holds no signature. The verification log
 * goes to the client.
 */
class TokenRequest extends SignatureVerifier
{
	private SamlTokenClient client = null;

	/**
	 * The SAML version (0 = 1.1, 1 = 2.0) names the assertion's form; the signature is found and
	 * checked the same way in both.
	 */
	public TokenRequest(Object in, Object out, int samlVersion)
	{
		super(in, out);
	}

	public void setClient(SamlTokenClient client)
	{
		this.client = client;
	}

	/** The XML text of the assertion. */
	public void setInput(String xml)
	{
		setInputText(xml);
	}

	public void process()
	{
		verifySignature();
	}

	/** The certificate of the valid signature. */
	public CertificateInfo3 getCertificate()
	{
		return getSignerCert();
	}

	@Override
	public void logMessage(String message)
	{
		super.logMessage(message);
		if (client != null)
			client.onLog(message);
	}
}
