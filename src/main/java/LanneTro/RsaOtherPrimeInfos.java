/*
 * Encodes a repeated SEQUENCE (tag 48) of CompositeBlock2 items by writing each item into a fresh
 * buffer, then tagging the buffer and appending it.
 */
package LanneTro;

class RsaOtherPrimeInfos extends RepeatedType
{
	public RsaOtherPrimeInfos()
	{
		super();
		tag = 48;
	}

	@Override
	public void encode(FieldWriter stream) throws ServiceException
	{
		FieldWriter content = new FieldWriter();
		for (int i = 0; i < items.size(); i++)
		{
			// An item of another type stops encoding with error 222 before anything reaches the
			// stream.
			if (!(items.get(i) instanceof CompositeBlock2))
				throw new ServiceException(222,
						"Type validation error in OtherPrimeInfos.");
		
			((CompositeBlock2)items.get(i)).encodeTo(content);
		}

		content.setTagByte(tag);
		stream.append(content.buildEncoding());
	}

	@Override
	protected Asn1Object createItem()
	{
		return new CompositeBlock2();
	}
}
