package LanneTro;

/**
 * The CRC-32 of ZIP and GZIP: a running value over the bytes.
 */
class CrcCalculator
{
	private int crc = 0xFFFFFFFF;

	public void update(byte[] buffer, int offset, int length)
	{
		for (int i = 0; i < length; i++)
			crc = ByteMixer.mix(crc, buffer[offset + i]);
	}

	/** The CRC-32 of the bytes so far. */
	public int getValue()
	{
		return ~crc;
	}
}
