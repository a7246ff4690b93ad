package GardeZa;

/**
 * The LOGIN7 record of a client: the fixed header (length, TDS version, packet size, client
 * version, process and connection ids, option flags, time zone and LCID) and the variable
 * part (host, user, password, application, server, interface, language and database names,
 * client id, SSPI data, attach file and new password).
 */
public class FilterableColumns
{
	public int totalLength;
	public long tdsVersion;
	public int packetSize;
	public int clientVersion;
	public int clientPid;
	public int connectionId;
	public byte optionFlags1;
	public byte optionFlags2;
	public byte typeFlags;
	public byte optionFlags3;
	public byte clientTimeZone;
	public byte[] clientLcid = new byte[4];
	public String hostName;
	public String userName;
	public String password;
	public String appName;
	public String serverName;
	public String interfaceName;
	public String language;
	public String database;
	public byte[] clientId = new byte[6];
	public byte[] sspi;
	public String attachDbFile;
	public String newPassword;
	public int sspiLength;
}
