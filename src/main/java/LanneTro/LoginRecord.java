package LanneTro;

/**
 * The LOGIN7 record of a TDS client, as far as the session uses it: the TDS version and packet
 * size the client asks for, and the host, user and database names.
 */
class LoginRecord
{
	public long tdsVersion;
	public int packetSize;
	public String hostName;
	public String userName;
	public String database;
}
