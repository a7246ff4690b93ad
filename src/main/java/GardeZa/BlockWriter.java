/*
 * Encodes and decodes an element tagged 48 whose content is a header group followed by a tagged
 * trailer sequence, always in that order.
 */
package GardeZa;

class BlockWriter extends AbstractSequence2
{

	DefaultGroup header = new DefaultGroup();

	TaggedSequence trailer = new TaggedSequence();

	public BlockWriter()
	{
		expectedTag = 48;
	}

	@Override
	public void encodeTo(BerBuffer buffer) throws ExceptionFormatter
	{
		// The children go into a separate buffer first so that the tag and the whole content can
		// be appended to the caller's buffer in one piece.
		BerBuffer b = new BerBuffer();

		// Encode the header.
		header.encodeTo(b);

		// Encode the trailer.
		trailer.encodeTo(b);

		b.setTag(expectedTag);
		buffer.appendBytes(b.buildEncoded());
	}

	@Override
	protected int decodeContent(byte[] source, int ofs)
	{
		ofs = header.decodeFrom(source, ofs);
		// An incomplete header stops decoding at the offset reached, and the trailer is not read.
		if (!header.complete) return ofs;

		ofs = trailer.decodeFrom(source, ofs);
		if (!trailer.complete) return ofs;

		// Only after both parts are complete is skipEoc applied to the offset that follows the
		// trailer.
		return skipEoc(source, ofs);
	}
}
