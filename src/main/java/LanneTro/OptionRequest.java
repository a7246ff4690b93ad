package LanneTro;

/**
 * CertBag ::= SEQUENCE { certId OBJECT IDENTIFIER, certValue [0] EXPLICIT ANY } (PKCS #12). An
 * X.509 certificate (1.2.840.113549.1.9.22.1) is read as the OCTET STRING that holds it.
 */
class OptionRequest extends Asn1Type
{
	OidDecoder certId = new OidDecoder();
	ChainedCodec2 certValue = new ChainedCodec2(160);

	public OptionRequest()
	{
		tag = 48;
	}

	@Override
	public void encode(BerCodec out) throws DriverException
	{
		OutputBuffer temp = new OutputBuffer();
		certId.encode(temp);
		certValue.encode(temp);
		temp.setTag(tag);
		out.appendData(temp.encode());
	}

	@Override
	protected int decodeContent(byte[] buffer, int ptr) throws DriverException
	{
		ptr = certId.decode(buffer, ptr);
		if (!certId.decoded)
			return ptr;
		if (!certId.oid.equals("1.2.840.113549.1.9.22.1"))
			throw new DriverException(224, "Unrecognized Content-Type object identifier " + certId.oid);
		ptr = certValue.decodeWith(buffer, ptr, new BinaryValue3());
		if (!certValue.decoded)
			return ptr;
		return finishDecode(buffer, ptr);
	}
}
