package LanneTro;

/**
 * Names of the properties that rsb:restrict hands to the authentication and
 * authorization services, and of the request headers/parameters that carry
 * an auth token.
 */
public class AuthKeys
{
    public static final String AUTH_TOKEN_HEADER     = "X-AuthToken";
    public static final String AUTH_TOKEN_ALT_HEADER = "AuthToken";
    public static final String authTokenHeader          = AUTH_TOKEN_HEADER;
    public static final String alternateAuthTokenHeader = AUTH_TOKEN_ALT_HEADER;

    // request properties
    public static final String USER          = "user";
    public static final String PASSWORD      = "password";
    public static final String AUTH_SCHEME   = "authscheme";
    public static final String AUTH_TOKEN    = "authtoken";
    public static final String URL_AUTH      = "urlauth";
    public static final String AUTH_MODE     = "authmode";
    public static final String HTTP_METHOD   = "httpmethod";
    public static final String REQUEST_INFO  = "requestinfo";
    public static final String RESOURCE_PATH = "resourcepath";
    public static final String USERS         = "users";
    public static final String ROLES         = "roles";
    public static final String METHODS       = "methods";

    // result properties
    public static final String AUTHORIZED    = "authorized";
    public static final String RESOLVED_USER = "resolveduser";
    public static final String RESOLVED_ROLE = "resolvedrole";
}
