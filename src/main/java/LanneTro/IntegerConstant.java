package LanneTro;

class IntegerConstant extends AsnBaseType
{
	public IntegerConstant()
	{
		super();
		// Tag 12 is written with the raw value.
		tag = 12;
	}

	@Override
	public void encode(Asn1Output stream) throws PgpException
	{
		stream.writeTagged(value, tag);
	}
}
