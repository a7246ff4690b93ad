/*
 * Holds user, password, optional certificate entry and enabled flag; credentials start empty.
 */
package LanneTro;

class ConnectionOptions
{
	String user;
	String password;
	CertificateEntry options = null;
	boolean enabled = false;

	public ConnectionOptions() { this.user = ""; this.password = ""; }
}
