/*
 * Callback contract for results (a key name and a description), plain messages, and exceptions.
 */
package GardeZa;

public interface MessageListener3 
{
	public void onResult(String keyName, String description);
	public void onMessage(String message);
	public void onException(Exception ex);
}
