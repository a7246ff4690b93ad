/*
 * Encodes its children, in list order, as the contents of one element with tag 49; createItem
 * supplies SequenceEncoder children.
 */
package GardeZa;

class RdnSequenceEncoder extends ArrayNode
{
	public RdnSequenceEncoder()
	{
		tag = 49;
	}

	@Override
	public void encode(ByteWriter3 output) throws CryptoException4
	{
		ByteWriter3 setElement = new ByteWriter3();
		for (int c = 0; c < elements.size(); c++)
		{
			// Any child that is not a SequenceEncoder stops encoding with error 222.
			if (!(elements.get(c) instanceof SequenceEncoder))
				throw new CryptoException4(222, "Type validation error in RDNSequence.");
			((SequenceEncoder)elements.get(c)).encodeContents(setElement);
		}
		setElement.setTagOverride(tag);
		output.writeElement(setElement.buildEncoding());
	}

	@Override
	protected ByteFilter2 createItem()
	{
		return new SequenceEncoder();
	}
}
