/*
 * Encodes and decodes an element that has no content, written as an empty value under its tag.
 */
package GardeZa;

class NullElement extends AbstractSequence2
{
	public NullElement()
	{
		// ASN.1 NULL tag
		expectedTag = 5;
	}
	@Override
	public void encodeTo(BerBuffer assn1) throws ErrorUtil
	{
		assn1.writeEmptyWithTag(expectedTag);
	}
	@Override
	protected int decodeContent(byte[] data, int nextTagPos)
	{
		// Content must be empty, so decoding consumes nothing.
		if (contentLength != 0)
			throw new ErrorUtil(446, "Error decoding: malformed NULL.");
		return nextTagPos;
	}
}
