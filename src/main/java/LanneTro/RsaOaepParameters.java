package LanneTro;

/**
 * RSAES-OAEP-params (RFC 8017), the parameters of an rsaes-oaep AlgorithmIdentifierReader:
 * SEQUENCE { hashAlgorithm [0] DEFAULT sha1, maskGenAlgorithm [1] DEFAULT mgf1SHA1,
 * pSourceAlgorithm [2] DEFAULT pSpecifiedEmpty }. As in TaggedAlgorithmSequence, the fields are all
 * optional on read, so the defaults set in the constructor stay when a tag is absent; the hash and
 * mask generation are left out of the encoding while they are SHA-1, and the source is always
 * written.
 */
class RsaOaepParameters extends BerDecoder
{
	DefaultStub hashAlgorithm = new DefaultStub();
	OptionalAlgorithmId maskGenAlgorithm = new OptionalAlgorithmId();
	DefaultStub sourceAlgorithm = new DefaultStub();

	public RsaOaepParameters()
	{
		// Defaults: SHA-1 with no parameters, MGF1 with SHA-1, and pSpecified with an empty label.
		hashAlgorithm.algorithmId.oidString = "1.3.14.3.2.26";
		hashAlgorithm.paramsDecoder.setAllowEmpty(false);
		sourceAlgorithm.algorithmId.oidString = "1.2.840.113549.1.1.9";
		BerDecoder label = new BerDecoder();
		label.setExpectedTag(4);
		sourceAlgorithm.paramsDecoder = label;
		expectedTag = 48;
	}

	@Override
	protected int readContent(byte[] target, int offset)
	{
		// Fields must appear in tag order 160 to 162; a field that is out of order is not read and
		// stays at its default.
		if (offset < target.length && unsignedByte(target, offset) == 160)
		{
			BerDecoder reader = new BerDecoder();
			reader.setExpectedTag(160);
			offset = reader.readNext(target, offset);
			hashAlgorithm.decode(reader.content);
		}
		if (offset < target.length && unsignedByte(target, offset) == 161)
		{
			BerDecoder reader = new BerDecoder();
			reader.setExpectedTag(161);
			offset = reader.readNext(target, offset);
			maskGenAlgorithm.decode(reader.content);
		}
		if (offset < target.length && unsignedByte(target, offset) == 162)
		{
			BerDecoder reader = new BerDecoder();
			reader.setExpectedTag(162);
			offset = reader.readNext(target, offset);
			sourceAlgorithm = new DefaultStub();
			sourceAlgorithm.decode(reader.content);
		}
		this.complete = true;
		return offset;
	}

	@Override
	public void encodeTo(DerWriter3 writer) throws ConfigException
	{
		DerWriter3 container = new DerWriter3();
		if ((hashAlgorithm != null) && (!hashAlgorithm.algorithmId.oidString.equals("1.3.14.3.2.26")))
		{
			DerWriter3 tagged = new DerWriter3();
			hashAlgorithm.encodeTo(tagged);
			tagged.setTagNumber(160);
			container.appendBytes(tagged.finish());
		}
		if ((maskGenAlgorithm != null) && (maskGenAlgorithm.identifier != null) && (!maskGenAlgorithm.identifier.algorithmId.oidString.equals("1.3.14.3.2.26")))
		{
			DerWriter3 tagged = new DerWriter3();
			maskGenAlgorithm.encodeTo(tagged);
			tagged.setTagNumber(161);
			container.appendBytes(tagged.finish());
		}
		{
			DerWriter3 tagged = new DerWriter3();
			sourceAlgorithm.encodeTo(tagged);
			tagged.setTagNumber(162);
			container.appendBytes(tagged.finish());
		}
		container.setTagNumber(this.expectedTag);
		writer.appendBytes(container.finish());
	}
}
