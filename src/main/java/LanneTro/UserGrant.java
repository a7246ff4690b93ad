package LanneTro;

/**
 * A user name and password that the daemon accepts.
 */
class UserGrant {
  public String user;
  public String password;
}
