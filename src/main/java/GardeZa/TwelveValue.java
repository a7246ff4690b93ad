package GardeZa;

/**
 * ASN.1 value with tag 12, written back with that same tag.
 */
class TwelveValue extends AsnDecoder
{

	public TwelveValue()

	{

		this.expectedTag = 12;

	}

	@Override
	public void encodeTo(DerBuffer param0)
		throws ProtocolException

	{

		param0.writeBytesWithTagValue(content, this.expectedTag);

	}

}
