package LanneTro;

import java.util.Vector;

/**
 * Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF ANY }, as attached to a
 * PKCS #12 safe bag (friendly name, local key id).
 */
class BagAttribute extends Asn1Object2
{
	ObjectIdentifierType attrType = new ObjectIdentifierType();
	Vector attrValues = new Vector();

	public BagAttribute()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec values = new AsnCodec();
		for (int i = 0; i < attrValues.size(); i++)
			((Asn1Object2) attrValues.get(i)).writeContent(values);
		// SET
		values.setTag(49);

		AsnCodec temp = new AsnCodec();
		attrType.writeContent(temp);
		temp.writeEncoded(values.buildOutput());
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
