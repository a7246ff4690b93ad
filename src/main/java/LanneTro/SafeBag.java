package LanneTro;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }, as found among the
 * attributes of a certification request (for example the extension request 1.2.840.113549.1.9.14).
 */
class SafeBag extends Asn1Object2
{
	ObjectIdentifierType key = new ObjectIdentifierType();
	TlvParser value = new TlvParser()
	{
		@Override
		protected Asn1Object2 createChild()
		{
			return new Asn1Object2();
		}

		@Override
		public void writeContent(AsnCodec output) throws EncodingException
		{
			AsnCodec temp = new AsnCodec();
			for (int i = 0; i < children.size(); i++)
				((Asn1Object2) children.get(i)).writeContent(temp);
			temp.setTag(expectedTag);
			output.writeEncoded(temp.buildOutput());
		}
	};

	public SafeBag()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		key.writeContent(temp);
		value.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = key.decodeFrom(data, offset);
		if (!key.complete)
			return offset;
		offset = value.decodeFrom(data, offset);
		if (!value.complete)
			return offset;
		return decodeEnd(data, offset);
	}
}
