package LanneTro;

/**
 * Simple class encapsulating two byte arrays.
 */
class ByteArrayPair
{
	/** First array. */
	public byte[] first;
	/** Second array. */
	public byte[] second;
}
