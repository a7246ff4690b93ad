package LanneTro;

/**
 * Receives the events of an LDAP connection.
 */
public interface MessageListener5
{
	public void notifyMessage(int code, String message);

	public void notifyEntry(String sender, int code, String message);

	public void notifyWarning(int code, String message);

	public void notifyInfo(int code, String message);

	public void notifyData(int type, String facility, int criticality, String host, String description, byte[] value);

	public void notifyText(int code, String sender, String message);

	public void notifyCount(int type, String name, int criticality, String condition);

	public void notifyIndexed(int code, String name, int flags, String value);

	public void notifyFlags(int type, String facility, int criticality, String host, boolean[] flags);

	public void notifyDetail(int code, String message);

	public void notifyTrace(int code, String message);

	public void notifyBytes(byte[] data, String name, String type, String size, boolean[] flags);

	public void notifyClose(String name);
}
