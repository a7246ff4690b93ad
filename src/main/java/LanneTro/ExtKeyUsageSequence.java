package LanneTro;

/**
 * ExtKeyUsageSyntax ::= SEQUENCE OF KeyPurposeId, the value of the extended key usage extension
 * 2.5.29.37: a sequence of object identifiers.
 */
class ExtKeyUsageSequence extends AbstractExtensionSequence
{
	public ExtKeyUsageSequence()
	{
		// SEQUENCE tag
		tag = 0x30;
	}

	/**
	 * Decodes the sequence from the start of the encoding.
	 */
	public void decode(byte[] encoding) throws DriverException
	{
		decode(encoding, 0);
	}

	public int size()
	{
		return elements.size();
	}

	public Object get(int index)
	{
		return elements.get(index);
	}

	public void add(OidDecoder oid)
	{
		elements.add(oid);
	}

	@Override
	public void encode(BerCodec dest) throws DriverException
	{
		BerCodec temp = new BerCodec();
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof OidDecoder) {
				((OidDecoder)elements.get(i)).encode(temp);
			}
			else {
				throw new DriverException(222, "Type validation error in ExtKeyUsage.");
			}
		}
		// The identifiers are encoded first so that they can be wrapped with the sequence tag
		// and length.
		temp.setTag(tag);
		dest.writeChunk(temp.encode());
	}

	@Override
	protected Asn1Type createElement()
	{
		return new OidDecoder();
	}
}
