package GardeZa;

/**
 * Models DigestAlgorithmIdentifiers, a set (tag 49) of digest algorithm identifiers.
 * 
 */
class DigestAlgorithmSet3 extends CompositeParser
{

	public DigestAlgorithmSet3()
	{
		// Tag 49 is a constructed SET in DER.
		this.expectedTag = 49;
	}

	/**
	 * Builds the DER encoded data.
	 */
	@Override
	public void encodeTo(BerBuffer buffer) throws ErrorUtil
	{
		BerBuffer build = new BerBuffer();

		for (int i = 0; i < children.size(); i++)
		{
			// Every child must be an identifier element; any other type fails encoding.
			if (!(children.get(i) instanceof LengthCodec))
			{
				throw new ErrorUtil(222, "Type validation error in DigestAlgorithmIdentifiers.");
			}

			LengthCodec identifier = (LengthCodec) children.get(i);
			identifier.encodeTo(build);
		}

		// The children are encoded first, then wrapped in one SET element.
		build.setTag(expectedTag);

		buffer.appendBytes(build.buildEncoded());
	}

	/**
	 * Returns a new digest algorithm identifier element.
	 */
	@Override
	protected AbstractSequence2 createChild()
	{
		return new LengthCodec();
	}

}
