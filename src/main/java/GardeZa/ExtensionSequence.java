/*
 * Encodes a constructed element with tag 0x30 whose children must all be ChainedFilter2 entries.
 * When decoding, new children come from createChild as ChainedFilter2 instances.
 */
package GardeZa;

class ExtensionSequence extends CompositeParser 
{
	public ExtensionSequence() 
	{
		expectedTag = 0x30;
	}

	@Override
	public void encodeTo(BerBuffer tagEncoder) throws ErrorUtil 
	{
		BerBuffer tagEncoder2 = new BerBuffer();
		for (int i = 0; i < children.size(); i++) 
		{
			// A child of any other type stops the encoding with error 222 before anything has been
			// appended to the caller's buffer.
			if (children.get(i) instanceof ChainedFilter2)
				((ChainedFilter2) children.get(i)).encodeTo(tagEncoder2);
			else
				throw new ErrorUtil(222, "Type validation error in Extensions.");
		}
		tagEncoder2.setTag(expectedTag);
		tagEncoder.appendBytes(tagEncoder2.buildEncoded());
	}

	@Override
	protected AbstractSequence2 createChild() 
	{
		return new ChainedFilter2();
	}
}
