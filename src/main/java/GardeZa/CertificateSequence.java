/*
 * Encodes and decodes a constructed element with tag 0x30 made of four fields in a fixed order:
 * version, serial number, signature and issuer. Encoding writes each field into a fresh inner
 * buffer, then tags that buffer and appends it to the caller's buffer. Decoding reads the fields
 * in the same order and returns early at the first field that is not complete.
 */
package GardeZa;

class CertificateSequence extends AbstractSequence2 
{
	DefaultGroup version = new DefaultGroup();
	VersionCodec2 serialNumber = new VersionCodec2();
	PlaceholderSpan signature = new PlaceholderSpan();
	RdnSequence3 issuer = new RdnSequence3();

	public CertificateSequence() 
	{
		expectedTag = 0x30;
	}

	@Override
	public void encodeTo(BerBuffer tagEncoder) throws ErrorUtil 
	{
		// The fields are collected in a separate buffer first so that the outer tag can wrap all
		// of them as one unit.
		BerBuffer tagEncoder2 = new BerBuffer();

		version.encodeTo(tagEncoder2);
		serialNumber.encodeTo(tagEncoder2);
		signature.encodeTo(tagEncoder2);
		issuer.encodeTo(tagEncoder2);

		tagEncoder2.setTag(expectedTag);
		tagEncoder.appendBytes(tagEncoder2.buildEncoded());
	}

	@Override
	protected int decodeContent(byte[] tagParser, int currentOffset) 
	{
		// Each decodeFrom returns the offset just past the field it read. An incomplete field
		// makes the method return that offset at once, and the later fields are not read.
		currentOffset = version.decodeFrom(tagParser, currentOffset);
		if (!version.complete)
			return currentOffset;

		currentOffset = serialNumber.decodeFrom(tagParser, currentOffset);
		if (!serialNumber.complete)
			return currentOffset;

		currentOffset = signature.decodeFrom(tagParser, currentOffset);
		if (!signature.complete)
			return currentOffset;

		currentOffset = issuer.decodeFrom(tagParser, currentOffset);
		if (!issuer.complete)
			return currentOffset;

		// Only after all four fields decode completely does the offset past the issuer go to
		// skipEoc.
		return skipEoc(tagParser, currentOffset);
	}
}
