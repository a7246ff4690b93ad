package LanneTro;

import java.nio.charset.Charset;

/**
 * Text and its bytes in one charset, UTF-8, for the request components (HTTP, OData) and the
 * connection server.
 */
class TextCodec
{
	private static final String CHARSET_NAME = "UTF-8";
	private static final Charset CHARSET = Charset.forName(CHARSET_NAME);

	public static byte[] encode(String text)
	{
		return text.getBytes(CHARSET);
	}

	public static String decode(byte[] data)
	{
		return decode(data, 0, data.length);
	}

	public static String decode(byte[] data, int offset, int length)
	{
		return new String(data, offset, length, CHARSET);
	}

	/** The name of the charset. */
	public static String getCharsetName()
	{
		return CHARSET_NAME;
	}

}
