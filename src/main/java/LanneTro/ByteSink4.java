package LanneTro;

/**
 * Receives length bytes from dest, starting at offset.
 */
interface ByteSink4
{
	public void write(byte[] dest, int offset, int length);
}
