package GardeZa;

/**
 * The CRC-32 step under the name the key stream generators use.
 */
class ChecksumUtil {
	public static int update(int crc, byte b) { return CrcCalculator.update(crc, b); }
}
