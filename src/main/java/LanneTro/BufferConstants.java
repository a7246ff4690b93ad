package LanneTro;

/**
 * Constants of the packet buffers.
 */
class BufferConstants
{
	/** The empty byte array. */
	public static final byte[] EMPTY_BYTES = new byte[0];
}
