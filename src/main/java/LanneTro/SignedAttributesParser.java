/*
 * Reads and writes an object identifier followed by its value: writeContent encodes both sections
 * into a nested codec, tags it with expectedTag and writes the bytes raw, while decodeContent
 * parses the identifier, picks the value parser from it and then skips to the end.
 */
package LanneTro;

/**
* Parses a sequence of an object identifier followed by its value.
*/
class SignedAttributesParser
	extends Asn1Object2
{
	ObjectIdentifierType typeSection = new ObjectIdentifierType();
	ChainedTransform valueSection = new ChainedTransform(160);

	public SignedAttributesParser()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec out)
		throws PgpException
	{
		AsnCodec nested = new AsnCodec();

		typeSection.encode(nested);
		valueSection.encode(nested);

		nested.setTag(expectedTag);
		out.writeRaw(nested.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] buffer, int ptr)
	{
		ptr = typeSection.parse(buffer, ptr);
		if (!typeSection.present) return ptr;

		// Only two identifiers are accepted; one reads an IntegerConstant, the other an
		// OctetStringField, and any other raises PgpException 224.
		if (typeSection.oid.equals("1.3.6.1.4.1.311.20.2.3"))
		{
			ptr = valueSection.parseValue(buffer, ptr, new IntegerConstant());
			if (!valueSection.present) return ptr;
		}
		else
		if (typeSection.oid.equals("1.3.6.1.4.1.311.25.1"))
		{
			ptr = valueSection.parseValue(buffer, ptr, new OctetStringField());
			if (!valueSection.present) return ptr;
		}
		else
		{
			throw new PgpException(224, "Unrecognized Content-Type object identifier "+typeSection.oid);
		}

		ptr = skipToEnd(buffer, ptr);

		return ptr;
	}

}
