package GardeZa;

/**
 * The CRC-32 of ZIP and GZIP as a running checksum.
 */
class CrcChecksum implements Asn1Output
{
	private final CrcCalculator crc = new CrcCalculator();

	@Override
	public void update(byte[] buffer, int offset, int length)
	{
		crc.update(buffer, offset, length);
	}

	/** The CRC-32 so far, as an unsigned number. */
	@Override
	public long getValue()
	{
		return crc.getValue() & 0xFFFFFFFFL;
	}

	@Override
	public byte[] getBytes()
	{
		return ByteUtil.longToBytes(getValue(), 4);
	}
}
