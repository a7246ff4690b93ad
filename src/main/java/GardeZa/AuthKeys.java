package GardeZa;

/**
 * Names of the properties that rsb:restrict hands to the authentication and
 * authorization operations, and of the request headers/parameters that carry
 * an auth token.
 */
public class AuthKeys
{
    public static final String AUTH_HEADER     = "X-AuthToken";
    public static final String ALT_AUTH_HEADER = "AuthToken";

    // request properties
    public static final String USER           = "user";
    public static final String PASSWORD       = "password";
    public static final String AUTH_SCHEME    = "authscheme";
    public static final String AUTH_TOKEN     = "authtoken";
    public static final String TOKEN_IN_URL   = "urlauth";
    public static final String CREDENTIALS    = "authmode";
    public static final String HTTP_METHOD    = "httpmethod";
    public static final String REMOTE_HOST    = "requestinfo";
    public static final String RESOURCE       = "resourcepath";
    public static final String REQUIRED_USERS = "users";
    public static final String REQUIRED_ROLES = "roles";

    // result properties
    public static final String AUTHORIZED    = "authorized";
    public static final String RESOLVED_USER = "resolveduser";
    public static final String RESOLVED_ROLE = "resolvedrole";
}
