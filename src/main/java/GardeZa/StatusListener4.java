/*
 * Receives status messages by type and counter values by monitor id.
 */
package GardeZa;

public interface StatusListener4
{
	public void onMessage(int type, String message);
	public void onCounter(long num, int monitorId);
}
