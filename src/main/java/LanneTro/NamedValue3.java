/*
 * Holds three strings, with nulls replaced through StringUtil.nullToEmpty, plus static helpers
 * that parse hex text into bytes and turn a string into a starred hex digest.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;

public class NamedValue3
{
	public String first;

	public String second;

	public String third;

	public NamedValue3(String value1, String value2, String value3)
	{
		this.first = StringUtil.nullToEmpty(value1, "");
		this.second = StringUtil.nullToEmpty(value2, "");
		this.third = StringUtil.nullToEmpty(value3, "");
	}

	public static byte[] hexToBytes(String hs)
	{
		if ((hs == null) || (hs.length() <= 0))
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// the first character is skipped; invalid pairs are ignored
		for (int i = 1; i < hs.length(); i += 2)
		{
			try
			{
				// Example: "x0aff" gives bytes 0x0A and 0xFF; a trailing odd character makes
				// substring fail, so it is dropped.
				Integer val = Integer.valueOf(hs.substring(i, i + 2), 16);
				out.write(new byte[] { (byte) val.intValue() });
			}
			catch (Exception ex)
			{
			}
		}
		return out.toByteArray();
	}

	// Returns "*" followed by the hex of the input digested twice
	public static String toHashedString(String in)
	{
		try
		{
			if (in == null)
			{
				return in;
			}
			Digest3 sha1 = Sha1Digest.create();
			byte[] sha20 = StringUtil.toBytes(in, "US-ASCII");
			byte[] sha21 = sha1.digest(sha20);
			// The first digest is hashed again with the same digest object.
			byte[] sha2 = sha1.digest(sha21);

			if (sha2 == null)
			{
				return null;
			}
			StringBuilder buf = new StringBuilder();
			buf.append("*");
			for (int i = 0; i < sha2.length; i++)
			{
				int v = sha2[i] & 0xFF;
				// ORing with 0xFFFFFF00 always yields eight hex digits, so substring(6) keeps a
				// zero-padded pair; for example, 10 becomes "ffffff0a" and then "0a".
				buf.append(Integer.toHexString(v | 0xFFFFFF00).substring(6));
			}
			return buf.toString();
		}
		catch (Exception ex)
		{
			// On any failure the input comes back unchanged.
			return in;
		}
	}

	@Override
	public NamedValue3 clone()
	{
		return new NamedValue3(this.first, this.second, this.third);
	}
}
