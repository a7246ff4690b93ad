/*
 * Decodes and encodes one DER SEQUENCE holding an integer, a body element, a public-key structure
 * and an attribute set. Decoding passes each child's returned offset to the next child's
 * decodeFrom. Encoding writes the children into a scratch DerBuffer and then wraps them under the
 * sequence tag.
 */
package GardeZa;

/*
 * A SEQUENCE of four elements that are decoded and encoded in order.
 */
class ChainedScanner extends AsnDecoder
{
	IntegerField firstStage = new IntegerField();
	BodyStage secondStage = new BodyStage();
	SubjectPublicKeyInfo thirdStage = new SubjectPublicKeyInfo();
	CsrAttributes fourthStage = new CsrAttributes();

	public ChainedScanner()
	{
		// 48 is the SEQUENCE tag, 160 the constructed context-specific tag [0]
		expectedTag = 48;
		// Replaces the attribute set's own expected tag, so it is read and written under the [0]
		// tag.
		fourthStage.expectedTag = 160;
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset)
	{
		int retval = firstStage.decodeFrom(buffer, offset);

		// An incomplete child ends decoding here with that child's return value, and later
		// children are not read.
		if (!firstStage.complete)
		{
			return retval;
		}

		int after = retval;

		retval = secondStage.decodeFrom(buffer, after);

		if (!secondStage.complete)
		{
			return retval;
		}

		after = retval;

		retval = thirdStage.decodeFrom(buffer, after);

		if (!thirdStage.complete)
		{
			return retval;
		}

		after = retval;

		retval = fourthStage.decodeFrom(buffer, after);

		if (!fourthStage.complete)
		{
			return retval;
		}

		after = retval;

		// The offset after the fourth child goes to skipEndOfContents, and its result becomes this
		// method's result.
		retval = skipEndOfContents(buffer, after);

		return retval;
	}

	@Override
	public void encodeTo(DerBuffer buffer) throws ProtocolException
	{
		DerBuffer holder = new DerBuffer();

		firstStage.encodeTo(holder);

		secondStage.encodeTo(holder);

		thirdStage.encodeTo(holder);

		fourthStage.encodeTo(holder);

		// The tag is set only after all four children are in the holder, so buildEncoding wraps
		// the whole body under it.
		holder.setEncodeTag(expectedTag);

		buffer.appendEncoded(holder.buildEncoding());
	}
}
