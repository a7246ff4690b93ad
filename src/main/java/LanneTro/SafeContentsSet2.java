/*
 * A repeated type with tag 48 whose items must all be ContentInfoSequence2. Encoding writes each
 * item into a scratch writer, then tags the result and appends the finished encoding to output.
 * Decoding creates new items through createItem.
 */
package LanneTro;

class SafeContentsSet2 extends RepeatedType
{
	public SafeContentsSet2()
	{
		this.tag = 48;
	}

	@Override
	public void encode(FieldWriter output)
			throws ServiceException
	{
		FieldWriter buffer = new FieldWriter();

		for (int i = 0;
			 i < this.items.size();
			 i++)
		{
			Object item = this.items.get(i);
			if (item instanceof ContentInfoSequence2)
			{
				((ContentInfoSequence2) item).encode(buffer);
			}
			else
			{
				throw new ServiceException(222, "Type validation error in SafeContents.");
			}
		}
		buffer.setTagByte(this.tag);
		output.append(buffer.buildEncoding());
	}

	@Override
	protected Asn1Object createItem()
	{
		return new ContentInfoSequence2();
	}
}
