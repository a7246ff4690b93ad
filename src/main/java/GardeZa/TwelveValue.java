/*
 * ASN.1 value with tag 12 that encodes its raw content bytes under that tag.
 */
package GardeZa;

class TwelveValue extends AsnDecoder
{

	public TwelveValue()

	{

		this.expectedTag = 12;

	}

	@Override
	public void encodeTo(DerBuffer out)
		throws ProtocolException

	{

		out.writeBytesWithTagValue(content, this.expectedTag);

	}

}
