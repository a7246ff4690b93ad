/*
 * Encodes and decodes an ASN.1 SEQUENCE of two fixed fields followed by an optional INTEGER.
 * Writing builds the contents in a separate codec, tags it as a SEQUENCE and emits it as one
 * encoded element. Decoding can resume: it returns early with the offset reached whenever a field
 * is still incomplete. Whether the optional field is present is probed only once, and headerRead
 * records that the probe has been done.
 */
package LanneTro;

class EncryptedRecord extends Asn1Object2
{
	TaggedSequence3 pathHeader = new TaggedSequence3();
	OctetStringField extraHeader = new OctetStringField();
	// presence is set only while reading.
	AsnIntegerValue encryptionHeader = new AsnIntegerValue();
	private boolean headerRead = false;

	public EncryptedRecord()
	{
		// Constructed SEQUENCE tag.
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec out) throws EncodingException
	{
		AsnCodec contents = new AsnCodec();
		pathHeader.writeTo(contents);
		extraHeader.writeTo(contents);
		if (encryptionHeader.isPresent())
			encryptionHeader.writeTo(contents);
		contents.setTag(expectedTag);
		out.writeEncoded(contents.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int bytesAlreadyRead)
	{
		bytesAlreadyRead = pathHeader.decode(data, bytesAlreadyRead);
		if (!pathHeader.complete)
			return bytesAlreadyRead;
		bytesAlreadyRead = extraHeader.decode(data, bytesAlreadyRead);
		if (!extraHeader.complete)
			return bytesAlreadyRead;
		if (!headerRead)
		{
			// With no byte left to peek at, presence stays undecided and headerRead stays false,
			// so a later decode can still probe it.
			if (bytesAlreadyRead >= data.length)
				return bytesAlreadyRead;
			readEncryptionFlag(data, bytesAlreadyRead);
		}
		if (encryptionHeader.isPresent())
			bytesAlreadyRead = encryptionHeader.decode(data, bytesAlreadyRead);
		return skipEndOfContents(data, bytesAlreadyRead);
	}

	private void readEncryptionFlag(byte[] data, int bytesRead)
	{
		// The optional field is present when the next tag is INTEGER.
		int nextByte = readTag(data, bytesRead);
		encryptionHeader.setPresent(nextByte == 0x02);
		headerRead = true;
	}
}
