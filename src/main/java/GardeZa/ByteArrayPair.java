package GardeZa;

/**
 * just a pair of byte array
 */
class ByteArrayPair
{
	/**
	 * Both fields are public and have no initial value, so they stay null until assigned.
	 */
	public byte[] firstBytes;
	public byte[] secondBytes;
}
