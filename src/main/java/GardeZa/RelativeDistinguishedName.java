package GardeZa;

/**
 * One attribute of a distinguished name, AttributeTypeAndValue ::= SEQUENCE { type OBJECT
 * IDENTIFIER, value ANY }. RdnSequence holds these in one SET. The value is read under whatever
 * string tag it has, and that tag is kept so the value is written back under it.
 */
class RelativeDistinguishedName extends AbstractSequence2
{
	ObjectIdentifier attrType = new ObjectIdentifier();

	AbstractSequence2 attrValue = new AbstractSequence2();

	public RelativeDistinguishedName()
	{
		expectedTag = 48;
		attrValue.setCheckTag(false);
	}

	@Override
	public void encodeTo(BerBuffer buffer) throws ErrorUtil
	{
		BerBuffer b = new BerBuffer();
		attrType.encodeTo(b);
		attrValue.encodeTo(b);
		b.setTag(expectedTag);
		buffer.appendBytes(b.buildEncoded());
	}

	@Override
	protected int decodeContent(byte[] source, int ofs)
	{
		ofs = attrType.decodeFrom(source, ofs);
		if (!attrType.complete) return ofs;

		ofs = attrValue.decodeFrom(source, ofs);
		if (!attrValue.complete) return ofs;
		attrValue.adoptTag();

		return skipEoc(source, ofs);
	}
}
