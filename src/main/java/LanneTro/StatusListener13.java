/*
 * Callback receiving a numeric code, alone or with a message.
 */
package LanneTro;

public interface StatusListener13{
	public void reportCode(int code);
	public void reportStatus(int code, String message);
}
