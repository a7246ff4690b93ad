/*
 * Encodes and decodes an ASN.1 SEQUENCE of two fields. Writing puts them into a separate writer,
 * which is then tagged and emitted whole. Reading takes them in order and returns early whenever a
 * field is still incomplete.
 */
package LanneTro;

class ExtendedRecord extends BerDecoder
{
	PlaceholderCodec pathHeader = new PlaceholderCodec();
	AuthRequest extraHeader = new AuthRequest();

	public ExtendedRecord()
	{
		// Constructed SEQUENCE tag.
		expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter3 out) throws ConfigException
	{
		DerWriter3 contents = new DerWriter3();
		pathHeader.encodeTo(contents);
		extraHeader.encodeTo(contents);
		contents.setTagNumber(expectedTag);
		out.writeEncoded(contents.finish());
	}

	@Override
	protected int readContent(byte[] data, int bytesAlreadyRead)
	{
		bytesAlreadyRead = pathHeader.decode(data, bytesAlreadyRead);
		if (!pathHeader.complete)
			return bytesAlreadyRead;
		bytesAlreadyRead = extraHeader.decode(data, bytesAlreadyRead);
		if (!extraHeader.complete)
			return bytesAlreadyRead;
		return skipEndOfContents(data, bytesAlreadyRead);
	}
}
