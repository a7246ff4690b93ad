/*
 * Encodes a tag-0x30 sequence by writing each CmsContentInfoParser entry into one inner buffer,
 * and createElement supplies new CmsContentInfoParser elements.
 */
package LanneTro;

class ContentInfosSequence extends AbstractExtensionSequence
{
	public ContentInfosSequence()
	{
		super();
		tag = 0x30;
	}

	@Override
	public void encode(BerCodec buffer) throws PacketException
	{
		BerCodec valueBuffer = new BerCodec();

		for (int t = 0; t < entries.size(); t++)
		{
			if (!(entries.get(t) instanceof CmsContentInfoParser))
			{
				// Any entry of another type stops encoding with error 222, and nothing is appended
				// to the outer buffer.
				throw new PacketException(222, "Type validation error in ContentInfos.");
			}

			((CmsContentInfoParser)entries.get(t)).writeTo(valueBuffer);
		}

		valueBuffer.setTag(tag);

		buffer.appendData(valueBuffer.encode());
	}

	@Override
	protected Asn1Type createElement()
	{
		return new CmsContentInfoParser();
	}
}
