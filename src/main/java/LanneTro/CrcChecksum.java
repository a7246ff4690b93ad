package LanneTro;

/**
 * The CRC-32 of ZIP and GZIP as a running checksum.
 */
class CrcChecksum implements Checksum2
{
	private final CrcCalculator crc = new CrcCalculator();

	@Override
	public void update(byte[] buf, int offset, int len)
	{
		crc.update(buf, offset, len);
	}

	/** The CRC-32 so far, as an unsigned number. */
	@Override
	public long getValue()
	{
		return crc.getValue() & 0xFFFFFFFFL;
	}

	/** The CRC-32 so far in four bytes, most significant first. */
	@Override
	public byte[] getDigest()
	{
		return ByteUtils.longToBytes(getValue(), 4);
	}
}
