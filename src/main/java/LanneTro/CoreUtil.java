package LanneTro;

import java.util.Arrays;

/**
 * Hex text, file size, digest and engine helpers for the EC operations.
 */
class CoreUtil
{
	public static boolean isHexDigit(char c)
	{
		return Character.digit(c, 16) >= 0;
	}

	/** Sets out to the hex text of the first length bytes of b. */
	public static void hexEncodeTo(byte[] b, int length, TextBuffer3 out)
	{
		out.setText(StringUtil.toHex(Arrays.copyOf(b, length)));
	}

	/** Sets out to the bytes that the hex text s stands for. */
	public static void hexDecodeTo(String s, TextBuffer3 out)
	{
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) | Character.digit(s.charAt(2 * i + 1), 16));
		out.setBytes(bytes);
	}

	/** The size in bytes of the file at the path; 0 when there is none. */
	public static long fileLength(String path)
	{
		return new java.io.File(path).length();
	}

	/**
	 * Adds the first length bytes of buffer to the running hash; with finish set, the hash is
	 * ended and its value written to result.
	 */
	public static void updateDigest(Digest digest, byte[] buffer, int length, boolean finish, TextBuffer3 result) throws CryptoException2
	{
		if (finish)
		{
			digest.transformFinalBlock(buffer, 0, length);
			result.setBytes(digest.getOutput());
		}
		else
		{
			digest.transformBlock(buffer, 0, length, buffer, 0);
		}
	}

	/** The asymmetric engine of the default provider for the name. */
	public static CursorBase newInstance(String name)
	{
		try
		{
			return CryptoUtils3.getAsymmetric(name);
		}
		catch (CryptoException2 ex)
		{
			throw new PgpException(ex);
		}
	}
}
