/*
 * Collects string constants naming credential values, temporary-session options and key-name
 * suffixes, together with a metadata-service base URL and XPath expressions for error responses.
 * It holds no state, and the private constructor prevents instances.
 */
package GardeZa;

/**
 * Keys used to store and look up credential values.
 */
public class CredentialKeys {


    public static final String ACCESS_KEY = "AccessKey";
    public static final String SECRET_KEY = "SecretKey";
    public static final String SECURITY_TOKEN = "SecurityToken";
    public static final String REGION = "Region";

    public static final String MFA_SERIAL_NUMBER = "MfaSerialNumber";
    public static final String MFA_SERIAL = "MfaSerial";
    public static final String MFA_TOKEN = "MfaToken";
    public static final String DURATION = "Duration";
    public static final String TEMPORARY_TOKEN_DURATION = "TemporaryTokenDuration";
    public static final int DEFAULT_DURATION_SECONDS = 60 * 60; // 60 minutes

    /**
     * Each suffix begins with an underscore and is written in lower case, unlike the mixed-case
     * key names above.
     */
    public static final String ACCESS_KEY_SUFFIX = "_accesskey";
    public static final String SECRET_KEY_SUFFIX = "_secretkey";
    public static final String SESSION_TOKEN_SUFFIX = "_sessiontoken";
    public static final String EXPIRES_SUFFIX = "_expires";

    public static final String ROLE_ARN = "RoleARN";
    public static final String USE_EC2_ROLES = "UseEC2Roles";

    // Url base for the EC2 metadata service.
    public static final String EC2_METADATA_URL = "http://169.254.169.254/latest/meta-data/";

    private CredentialKeys() {
        // intentionally does nothing
    }

    /**
     * Both arrays hold a single XPath, and the two paths share the /ErrorResponse/Error element,
     * so the code and the message come from the same error node.
     */
    public static final String[] ERROR_CODE_XPATHS = {"/ErrorResponse/Error/Code"};

    public static final String[] ERROR_MESSAGE_XPATHS = {"/ErrorResponse/Error/Message"};

}
