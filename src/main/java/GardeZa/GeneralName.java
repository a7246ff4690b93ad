package GardeZa;

import java.net.InetAddress;

/**
 * One GeneralName of a subject alternative name: the context tag [n] gives its type (1 email,
 * 2 dns, 6 uri, 7 ip, 8 registered id) and name holds its value. Decoded names of other types keep
 * name null.
 */
class GeneralName extends AbstractSequence2
{
	String name = null;
	int type = 0;

	public GeneralName()
	{
		expectedTag = 0x80;
		// any form may come when decoding; the entry takes the tag it was read with
		setCheckTag(false);
	}

	@Override
	public void encodeTo(BerBuffer buf) throws ErrorUtil
	{
		switch (expectedTag & 0x1f)
		{
		case 7:
			try
			{
				buf.writeRawWithTag(InetAddress.getByName(name).getAddress(), expectedTag);
			}
			catch (java.io.IOException e)
			{
				throw new ErrorUtil(445, "Error encoding.");
			}
			break;
		case 8:
			buf.writeOidWithTag(name, expectedTag);
			break;
		default:
			buf.writeRawWithTag(ByteUtils.toBytes(name), expectedTag);
		}
	}

	@Override
	protected void onComplete()
	{
		adoptTag();
		type = tagByte & 0x1f;
		switch (type)
		{
		case 1:
		case 2:
		case 6:
			name = ByteUtils.bytesToString(content);
			break;
		case 7:
			try
			{
				name = InetAddress.getByAddress(content).getHostAddress();
			}
			catch (java.io.IOException e)
			{
				throw new ErrorUtil(446, "Error decoding.");
			}
			break;
		case 8:
			name = oidToString(content);
			break;
		default:
			name = null;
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
