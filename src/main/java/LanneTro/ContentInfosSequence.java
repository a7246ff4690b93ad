package LanneTro;

/**
 * Encodes a SEQUENCE (tag 0x30) of CmsContentInfoParser entries; any other entry type fails with
 * error 222.
 */
class ContentInfosSequence extends AbstractExtensionSequence
{
	public ContentInfosSequence()
	{
		super();
		asnTag = (int)0x30;
	}

	@Override
	public void writeTo(BerCodec buffer) throws PacketException
	{
		BerCodec valueBuffer = new BerCodec();

		for (int t = 0; t < entries.size(); t++)
		{
			if (!(entries.get(t) instanceof CmsContentInfoParser))
			{
				throw new PacketException(222, "Type validation error in ContentInfos.");
			}

			((CmsContentInfoParser)entries.get(t)).writeTo(valueBuffer);
		}

		valueBuffer.setTag(asnTag);

		buffer.appendData(valueBuffer.encode());
	}

	@Override
	protected Asn1Type createElement()
	{
		return new CmsContentInfoParser();
	}
}
