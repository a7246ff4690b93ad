package LanneTro;

/**
 * Byte array helpers of the DER writer.
 */
class ByteArrayUtil
{
	public static byte[] copyRange(byte[] b, int offset, int length) { return ByteUtils.copyRange(b, offset, length); }
}
