package LanneTro;

/**
 * Helpers for the claims read from SAML tokens.
 */
class ClaimUtils
{
  private static final String METHOD_PREFIX = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/";

  // SAML 1.1 authentication method identifiers and the claim values they map to.
  private static final String[][] SAML1_METHODS = new String[][] {
    {"urn:oasis:names:tc:SAML:1.0:am:password", "password"},
    {"urn:ietf:rfc:1510", "kerberos"},
    {"urn:ietf:rfc:2945", "secureremotepassword"},
    {"urn:ietf:rfc:2246", "tlsclient"},
    {"urn:oasis:names:tc:SAML:1.0:am:X509-PKI", "x509"},
    {"urn:oasis:names:tc:SAML:1.0:am:PGP", "pgp"},
    {"urn:oasis:names:tc:SAML:1.0:am:SPKI", "spki"},
    {"urn:oasis:names:tc:SAML:1.0:am:XKMS", "xkms"},
    {"urn:ietf:rfc:3075", "signature"},
    {"urn:oasis:names:tc:SAML:1.0:am:HardwareToken", "hardwaretoken"},
    {"urn:oasis:names:tc:SAML:1.0:am:unspecified", "unspecified"},
  };

  // SAML 2.0 authentication context classes and the claim values they map to.
  private static final String[][] SAML2_METHODS = new String[][] {
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:Password", "password"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport", "password"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "kerberos"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:SecureRemotePassword", "secureremotepassword"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient", "tlsclient"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:X509", "x509"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:PGP", "pgp"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:SPKI", "spki"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:XMLDSig", "signature"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:Smartcard", "smartcard"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI", "smartcardpki"},
    {"urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified", "unspecified"},
    {"urn:federation:authentication:windows", "windows"},
  };

  /**
   * The authentication method claim value for the method identifier of a token: version 1 for
   * SAML 1.1 AuthenticationMethod, 2 for a SAML 2.0 AuthnContextClassRef. An identifier that is
   * not known is the claim value as it stands.
   */
  public static String mapAuthenticationMethod(String method, int samlVersion)
  {
    if (method == null)
      return method;

    String[][] methods = (samlVersion == 1) ? SAML1_METHODS : SAML2_METHODS;
    for (int i = 0; i < methods.length; i++)
    {
      if (methods[i][0].equals(method))
        return METHOD_PREFIX + methods[i][1];
    }
    return method;
  }
}
