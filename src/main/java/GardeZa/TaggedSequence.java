/*
 * Encodes and decodes a BER SEQUENCE (tag 0x30) of two fixed elements followed by a
 * context-specific tagged element. The no-argument constructor tags the third element 0x80
 * (primitive [0]), while the subAlg constructor wraps the given sink and uses 0xa0 (constructed
 * [0]). Encoding and decoding both go through the elements in order, and decoding stops at the
 * first one that is not yet complete.
 */
package GardeZa;

class TaggedSequence extends AbstractSequence2 {

	DefaultNode firstElement = new DefaultNode();
	RecordBase secondElement = new RecordBase();
	TaggedElement thirdElement;

	public TaggedSequence() {
		expectedTag = 0x30;
		thirdElement = new TaggedElement();
		thirdElement.setTag(0x80);
	}

	public TaggedSequence(final ByteSink3 subAlg) {
		expectedTag = 0x30;
		thirdElement = new TaggedElement(subAlg);
		thirdElement.setTag(0xa0);
	}

	@Override
	public void encodeTo(final BerBuffer out) throws ErrorUtil {

		// Contents are collected first, so the outer SEQUENCE can be built around them.
		final BerBuffer temp = new BerBuffer();

		firstElement.encodeTo(temp);
		secondElement.encodeTo(temp);
		thirdElement.encodeTo(temp);

		temp.setTag(expectedTag);
		out.appendBytes(temp.buildEncoded());
	}

	@Override
	protected int decodeContent(final byte[] value, final int offset) {
		// Each step returns early while its element is incomplete, so later elements never see a
		// partial offset.
		int offset2 = firstElement.decode(value, offset);
		if (!firstElement.complete) {
			return offset2;
		}
		offset2 = secondElement.decode(value, offset2);
		if (!secondElement.complete) {
			return offset2;
		}
		offset2 = thirdElement.decode(value, offset2);
		if (!thirdElement.complete) {
			return offset2;
		}
		// Handled by skipEoc, starting from the offset just after the third element.
		return skipEoc(value, offset2);
	}
}
