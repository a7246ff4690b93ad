package GardeZa;

import java.nio.charset.Charset;

/**
 * Text and its bytes in one charset for the request components (RSS, OData) and the connection
 * server: UTF-8 on each thread until setEncoding names another on that thread, as a feed's XML
 * declaration may.
 */
class TextCodec
{
	private static final ThreadLocal<Charset> charset = new ThreadLocal<Charset>()
	{
		@Override
		protected Charset initialValue()
		{
			return Charset.forName("UTF-8");
		}
	};

	public static void setEncoding(String encoding)
	{
		charset.set(Charset.forName(encoding));
	}

	public static byte[] encode(String text)
	{
		return text.getBytes(charset.get());
	}

	public static String decode(byte[] data)
	{
		return decodeRange(data, 0, data.length);
	}

	public static String decodeRange(byte[] data, int offset, int length)
	{
		return new String(data, offset, length, charset.get());
	}
}
