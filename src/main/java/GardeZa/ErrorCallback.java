/*
 * Callback contract for reporting coded messages, named messages, info and debug lines, request
 * records, columns, data ranges, signatures, status text and completion.
 */
package GardeZa;

public interface ErrorCallback
{
	public void onMessage(int code, String message);

	public void onNamedMessage(String name, int code, String message);

	public void onInfo(int code, String message);

	public void onDebug(int code, String message);

	public void onRequestRecord(String name, String type, String format, String value, int position, int length, int flags, String description, int[] codes);

	public void onColumn(String name, int index, int size, String type);

	public void onData(int code, byte[] data, int offset, int length, String name, String type, int flags);

	public void onComplete();

	public void onSignature(byte[] data, String name, String type, String value, boolean[] results);

	public void onStatus(String status);
}
