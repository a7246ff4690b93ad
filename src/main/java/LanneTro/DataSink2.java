package LanneTro;

/**
 * Consumer of byte ranges.
 */
public interface DataSink2
{
	/**
	 * Writes length bytes of the array starting at offset.
	 */
	public void write(byte[] bytes, int offset, int length);

}
