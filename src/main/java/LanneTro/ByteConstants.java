package LanneTro;

/**
 * Constants of the byte buffers.
 */
class ByteConstants
{
	/** The empty byte array. */
	public static final byte[] EMPTY_BYTES = new byte[0];
}
