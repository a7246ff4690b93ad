package GardeZa;

/**
 * The user a request runs as, kept in the request context's users table; rsb:restrict sets user
 * once the request has been authenticated.
 */
class UserInfo
{
    public String user;
}
