package GardeZa;

/**
 * One attribute of a distinguished name, AttributeTypeAndValue ::= SEQUENCE { type OBJECT
 * IDENTIFIER, value ANY }, as RdnSequence4 holds them in one SET. The value is read under whatever
 * string tag it has, and that tag is kept so the value is written back under it.
 */
class AttributeTypeValue extends GeneralNameValue
{
	ObjectIdentifier2 attrType = new ObjectIdentifier2();

	GeneralNameValue attrValue = new GeneralNameValue();

	public AttributeTypeValue()
	{
		expectedTag = 48;
		attrValue.setCheckType(false);
	}

	@Override
	public void encodeTo(BerCodec buffer) throws BerException
	{
		BerCodec b = new BerCodec();
		attrType.encodeTo(b);
		attrValue.encodeTo(b);
		b.setIdentifier(expectedTag);
		buffer.appendPacket(b.buildPacket());
	}

	@Override
	protected int decodeContent(byte[] source, int ofs)
	{
		ofs = attrType.decodeAt(source, ofs);
		if (!attrType.done) return ofs;

		ofs = attrValue.decodeAt(source, ofs);
		if (!attrValue.done) return ofs;
		attrValue.adoptTag();

		return decodeEnd(source, ofs);
	}
}
