/*
 * Encodes and decodes a tag-48 structure of four parts in a fixed order; encodeTo and readContent
 * must handle the parts in the same order.
 */
package LanneTro;

class CompositeCodec2 extends BerDecoder
{
	ReservedBase header;
	StreamEncoder metadata;
	PublicKeyInfo payload;
	SetOfAttributeValues footer;

	public CompositeCodec2()
	{
		header = new ReservedBase();
		metadata = new StreamEncoder();
		payload = new PublicKeyInfo();
		footer = new SetOfAttributeValues();
		expectedTag = 48;
		footer.expectedTag = 160;
	}

	@Override
	public void encodeTo(DerWriter3 writer) throws ConfigException
	{
		// Parts go to a separate writer first so that their combined bytes can be wrapped under
		// expectedTag before reaching the caller's writer.
		DerWriter3 codec = new DerWriter3();
		header.encodeTo(codec);
		metadata.encodeTo(codec);
		payload.encodeTo(codec);
		footer.encodeTo(codec);
		codec.setTagNumber(expectedTag);
		writer.appendBytes(codec.finish());
	}

	@Override
	protected int readContent(byte[] array, int offset)
	{
		// If a part is incomplete, its offset is returned at once and later parts are not
		// attempted.
		offset = header.decode(array, offset);
		if (!header.complete)
		{
			return offset;
		}
		offset = metadata.decode(array, offset);
		if (!metadata.complete)
		{
			return offset;
		}
		offset = payload.decode(array, offset);
		if (!payload.complete)
		{
			return offset;
		}
		offset = footer.decode(array, offset);
		if (!footer.complete)
		{
			return offset;
		}
		return skipEndOfContents(array, offset);
	}
}
