package LanneTro;

import java.util.Vector;

/**
 * The SEQUENCE of general names in a Subject Alternative Name extension value; each name is
 * decoded as a SubjectAltNameExtension.
 */
class SubjectAltNameSequence extends Asn1Type
{
	private Vector names = new Vector();

	public SubjectAltNameSequence()
	{
		// SEQUENCE tag
		tag = 0x30;
	}

	/**
	 * Decodes the sequence from the start of the encoding.
	 */
	public void decode(byte[] encoding) throws DriverException
	{
		decode(encoding, 0);
	}

	public int size()
	{
		return names.size();
	}

	public Object get(int index)
	{
		return names.get(index);
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) throws DriverException
	{
		if (indefiniteLength)
			throw new DriverException(702, "Not implemented.");

		// wait until the whole content is available
		if (offset + contentLength > buffer.length)
			return offset;

		int end = offset + contentLength;
		while (offset < end)
		{
			SubjectAltNameExtension name = new SubjectAltNameExtension();
			int next = name.decode(buffer, offset);
			// a name that fails to decode consumes nothing
			if (next == offset)
				throw new DriverException(446, "Error decoding.");
			names.add(name);
			offset = next;
		}
		return finishDecode(buffer, offset);
	}
}
