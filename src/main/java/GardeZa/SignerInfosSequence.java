/*
 * A SET with tag 49 whose children are parsed as TaggedSegmentCodec and written back in order.
 */
package GardeZa;

/**
 * SignerInfos, encoded as a SET (tag 49).
 */
class SignerInfosSequence extends CompositeParser
{
	public SignerInfosSequence()
	{
		tag = 49;
	}

	@Override
	public void encodeTo(BerBuffer os) throws ErrorUtil
	{
		BerBuffer encoded = new BerBuffer();
		for (int i = 0; i < children.size(); i++) {
			// A child of any other type stops encoding with error 222, and nothing reaches os.
			if (children.get(i) instanceof TaggedSegmentCodec) {
				TaggedSegmentCodec any = (TaggedSegmentCodec) children.get(i);
				any.writeTo(encoded);
			} else {
				throw new ErrorUtil (222, "Type validation error in SignerInfos.");
			}
		}

		encoded.setTag(tag);
		os.appendBytes(encoded.buildEncoded());
	}

	@Override
	protected AbstractSequence2 createChild()
	{
		return new TaggedSegmentCodec();
	}
}
