package LanneTro;

/**
 * Base64 decoding into a text buffer, through Base64Encoder's decoder.
 */
class Base64Codec
{
	static void decode(byte[] data, int length, TextBuffer3 out)
	{
		out.setBytes(new Base64Encoder().decode(data, 0, length));
	}
}
