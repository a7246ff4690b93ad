package LanneTro;

/**
 * What an LDAP connection's settings object reports to its owner (LdapConnection, which hands each
 * event on to its MessageListener5).
 */
public interface LdapApi
{
	public void notifyInfo(int code, String message);

	public void notifyEvent(String sender, int code, String message);

	public void notifyWarning(int code, String message);

	public void notifyError(int code, String message);

	public void notifyResult(int type, String facility, int criticality, String host, String description, byte[] value);

	public void notifyMessage(int code, String sender, String message);

	public void notifyData(int type, String name, int criticality, String condition);

	public void notifyDetail(int code, String name, int flags, String value);

	public void notifyFlags(int type, String facility, int criticality, String host, boolean[] flags);

	public void notifyNote(int code, String message);

	public void notifyHint(int code, String message);

	public void notifyBytes(byte[] data, String name, String type, String size, boolean[] flags);

	public void notifyText(String name);
}
