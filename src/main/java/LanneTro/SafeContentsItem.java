package LanneTro;

import java.util.Vector;

/**
 * SafeBag ::= SEQUENCE { bagId OBJECT IDENTIFIER, bagValue [0] EXPLICIT ANY, bagAttributes SET OF
 * Attribute OPTIONAL } (PKCS #12). The attributes are written only when there are some.
 */
class SafeContentsItem extends Asn1Object2
{
	ObjectIdentifierType bagId = new ObjectIdentifierType();
	ChainedTransform bagValue = new ChainedTransform(160);
	Vector bagAttributes = new Vector();

	public SafeContentsItem()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		bagId.writeContent(temp);
		bagValue.writeContent(temp);
		if (bagAttributes.size() > 0)
		{
			AsnCodec attributes = new AsnCodec();
			for (int i = 0; i < bagAttributes.size(); i++)
				((Asn1Object2) bagAttributes.get(i)).writeContent(attributes);
			// SET
			attributes.setTag(49);
			temp.writeEncoded(attributes.buildOutput());
		}
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
