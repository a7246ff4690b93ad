package LanneTro;

/**
 * A receiver for byte ranges: count bytes are taken starting at start.
 */
public interface ByteSink3
{
	/*
	 * Sends data to receiver.
	 * 
	 * @param data Specifies the buffer holding the data.
	 * @param start Specifies the offset of the first byte to be sent.
	 * @param count Specifies number of bytes to be sent.
	 */
	public void write(byte[] data, int start, int count);
}
