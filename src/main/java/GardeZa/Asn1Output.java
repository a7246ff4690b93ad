package GardeZa;

/**
 * A running checksum: fed with update, read as a number or as bytes.
 */
interface Asn1Output
{
	public void update(byte[] buffer, int offset, int length);

	public long getValue();

	/** The value as four bytes, most significant first. */
	public byte[] getBytes();
}
