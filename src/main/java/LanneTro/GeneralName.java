package LanneTro;

import java.net.InetAddress;

/**
 * One GeneralName of a subject alternative name: the context tag [n] gives its type (1 email,
 * 2 dns, 6 uri, 7 ip, 8 registered id) and text holds its value. Decoded names of other types keep
 * text null.
 */
class GeneralName extends Asn1Object2
{
	String text = null;
	int nameTag = 0;

	public GeneralName()
	{
		expectedTag = 0x80;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		switch (expectedTag & 0x1f)
		{
		case 7:
			try
			{
				output.writeTlvBytes(InetAddress.getByName(text).getAddress(), expectedTag);
			}
			catch (java.io.IOException e)
			{
				throw new EncodingException(445, "Error encoding.");
			}
			break;
		case 8:
			output.writeOid(text, expectedTag);
			break;
		default:
			output.writeTlvBytes(ByteUtils.toBytes(text), expectedTag);
		}
	}

	@Override
	protected void onComplete()
	{
		nameTag = tagByte & 0x1f;
		switch (nameTag)
		{
		case 1:
		case 2:
		case 6:
			text = ByteUtils.bytesToString(content);
			break;
		case 7:
			try
			{
				text = InetAddress.getByAddress(content).getHostAddress();
			}
			catch (java.io.IOException e)
			{
				throw new EncodingException(446, "Error decoding.");
			}
			break;
		case 8:
			text = oidToString(content);
			break;
		default:
			text = null;
		}
	}

	private static String oidToString(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		long v = 0;
		boolean first = true;
		for (int i = 0; i < b.length; i++)
		{
			v = (v << 7) | (b[i] & 0x7f);
			if ((b[i] & 0x80) == 0)
			{
				if (first)
				{
					int a = v < 40 ? 0 : (v < 80 ? 1 : 2);
					sb.append(a).append('.').append(v - 40L * a);
					first = false;
				}
				else
				{
					sb.append('.').append(v);
				}
				v = 0;
			}
		}
		return sb.toString();
	}
}
