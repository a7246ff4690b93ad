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
	public void encode(AsnCodec stream) throws PgpException
	{
		stream.writeTagged(value, tag);
	}
}
