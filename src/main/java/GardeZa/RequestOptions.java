package GardeZa;

/**
 * The HTTP settings an rsb:call gives the operation it calls: the operation name, the credentials,
 * the method and headers, and the proxy. The call pushes them on the request before the operation
 * runs and pops them after it. Schemes: 0 basic, 1 digest; proxy SSL types: 0 auto, 1 always,
 * 2 never, 3 tunnel.
 */
class RequestOptions
{
    public String operation;
    public String user;
    public String password;
    public String authToken;
    public int authScheme;
    public String httpMethod;
    public String httpHeaders;
    public String proxyHost;
    public int proxyPort;
    public String proxyUser;
    public String proxyPassword;
    public int proxyAuthScheme;
    public int proxySslType;
}
