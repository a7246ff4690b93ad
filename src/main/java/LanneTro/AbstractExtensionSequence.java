package LanneTro;

import java.util.Vector;

/**
 * A SET OF or SEQUENCE OF element whose elements come from createElement. Decoding resumes the
 * last element across calls when data arrives in pieces. Subclasses give the tag, the element type
 * and how the elements are encoded.
 */
abstract class AbstractExtensionSequence extends Asn1Type
{
	Vector elements = new Vector();
	// The names the subclasses use for the same list.
	Vector items = elements;
	Vector entries = elements;

	// Bytes of content read so far, counted over all calls.
	private int consumed = 0;

	/**
	 * Creates the element that the next part of the content is decoded into.
	 */
	protected abstract Asn1Type createElement();

	@Override
	protected int decodeContent(byte[] buffer, int offset) throws DriverException
	{
		while (true)
		{
			int count = elements.size();
			// An incomplete last element is resumed instead of a new one being started.
			boolean resume = count > 0 && !((Asn1Type) elements.get(count - 1)).decoded;
			if (!resume)
			{
				if (indefiniteLength)
				{
					// wait until the next two bytes are there: they may be the end-of-contents octets
					if (offset + 1 >= buffer.length)
						return offset;
					if (unsignedByteAt(buffer, offset) == 0 && unsignedByteAt(buffer, offset + 1) == 0)
						return finishDecode(buffer, offset);
				}
				else if (consumed >= contentLength)
				{
					return finishDecode(buffer, offset);
				}
			}

			Asn1Type element = resume ? (Asn1Type) elements.get(count - 1) : createElement();
			if (!resume)
				elements.add(element);

			int next = element.decode(buffer, offset);
			consumed += next - offset;
			if (!element.decoded)
				return next;
			// an element that decodes without consuming anything would never end the list
			if (next == offset)
				throw new DriverException(446, "Error decoding.");
			offset = next;
		}
	}
}
