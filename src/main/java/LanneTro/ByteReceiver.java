/*
 * Callback contract taking byte chunks, plus a separate call for the tail.
 */
package LanneTro;

public abstract interface ByteReceiver
{
	public abstract void receiveData(byte[] data);

	public abstract void receiveTail(byte[] tail);
}
