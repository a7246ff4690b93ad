/*
 * Callback interface, extending DataSink, that a producer drives with session, status, header,
 * field, configuration, connection and data events. The data call passes a slice of an array given
 * by offset and length.
 */
package LanneTro;

public abstract interface ProtocolSink extends DataSink
{
	public abstract void openSession(String name, int code, String value);

	public abstract void setStatus(int code, String text);

	public abstract void setHeader(int index, String value);

	public abstract void flush();

	public abstract void setField(int index, String value);

	public abstract void configure(String text1, String text2, String text3, String text4, int value1, int value2, int value3, String text5, int[] values)
			;

	public abstract void connect(String name, int value1, int value2, String text)
			;

	public abstract void writeData(int id, byte[] data, int offset, int length, String text1, String text2, int flags);
}
