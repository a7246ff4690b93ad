package GardeZa;

/**
 * One SignerInfo of a PKCS #7 / CMS SignedData, as SignerInfosSet holds them:
 * SEQUENCE { version INTEGER, sid SignerIdentifier, digestAlgorithm AlgorithmIdentifier,
 * signedAttrs [0] IMPLICIT SET OF Attribute OPTIONAL, signatureAlgorithm AlgorithmIdentifier,
 * signature OCTET STRING, unsignedAttrs [1] IMPLICIT SET OF Attribute OPTIONAL }.
 * The signer identifier is kept as read: the issuer and serial number SEQUENCE, or the [0]
 * subject key identifier.
 */
class MetadataRow extends ByteFilter2
{
	ValueDecoder version = new ValueDecoder();
	ByteFilter2 issuerAndSerial = new ByteFilter2();
	IndefiniteLengthDecoder digestAlgorithm = new IndefiniteLengthDecoder();
	AttributeValueSet signedAttributes = new AttributeValueSet();
	IndefiniteLengthDecoder signatureAlgorithmId = new IndefiniteLengthDecoder();
	ByteFilter2 signatureValue = new ByteFilter2();
	AttributeValueSet unsignedAttributes = new AttributeValueSet();

	private boolean signerIdChecked = false;

	public MetadataRow()
	{
		tag = 48;
		issuerAndSerial.setTag(48);
		signedAttributes.setTag(0xA0);
		signedAttributes.setRequired(false);
		signatureValue.setTag(4);
		unsignedAttributes.setTag(0xA1);
		unsignedAttributes.setRequired(false);
		// Absent until read or set.
		signedAttributes.setPresent(false);
		unsignedAttributes.setPresent(false);
	}

	@Override
	public void encode(ByteWriter3 encoder) throws CodedException2
	{
		ByteWriter3 content = new ByteWriter3();
		version.encode(content);
		issuerAndSerial.encode(content);
		digestAlgorithm.encode(content);
		// The optional attribute sets are written only when they were read or set.
		if (signedAttributes.isPresent())
			signedAttributes.encode(content);
		signatureAlgorithmId.encode(content);
		signatureValue.encode(content);
		if (unsignedAttributes.isPresent())
			unsignedAttributes.encode(content);
		content.wrapWithTag(tag);
		encoder.writeRaw(content.buildEncoding());
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) throws CodedException2
	{
		offset = version.decode(buffer, offset);
		if (!version.decoded) return offset;

		if (!signerIdChecked)
		{
			if (offset >= buffer.length) return offset;
			// SignerIdentifier is a CHOICE: take the tag that is there, SEQUENCE or [0].
			issuerAndSerial.setTag(unsignedByteAt(buffer, offset));
			signerIdChecked = true;
		}
		offset = issuerAndSerial.decode(buffer, offset);
		if (!issuerAndSerial.decoded) return offset;

		offset = digestAlgorithm.decode(buffer, offset);
		if (!digestAlgorithm.decoded) return offset;

		signedAttributes.setPresent(true);
		offset = signedAttributes.decode(buffer, offset);
		if (!signedAttributes.decoded) return offset;

		offset = signatureAlgorithmId.decode(buffer, offset);
		if (!signatureAlgorithmId.decoded) return offset;

		offset = signatureValue.decode(buffer, offset);
		if (!signatureValue.decoded) return offset;

		// The unsigned attributes are looked for only while bytes remain.
		if (offset < buffer.length)
		{
			unsignedAttributes.setPresent(true);
			offset = unsignedAttributes.decode(buffer, offset);
			if (!unsignedAttributes.decoded) return offset;
		}

		return finishDecode(buffer, offset);
	}
}
