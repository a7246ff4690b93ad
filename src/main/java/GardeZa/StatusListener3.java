/*
 * Callback contract for start, message, end and per-result data events.
 */
package GardeZa;

public interface StatusListener3
{
	void onStart(int count);

	void onMessage(int type, String message);

	void onEnd(int count);

	void onData(int resultNo, long tick, int dataLen, byte[] data);
}
