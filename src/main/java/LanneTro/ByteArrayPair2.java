package LanneTro;

/**
 * Two byte arrays, such as the halves of a signature.
 */
class ByteArrayPair2
{
	public byte[] rgbBlock1;

	public byte[] rgbBlock2;
}
