package LanneTro;

class PacketEncoder extends Asn1Object
{
	VersionCodec					headerWriter = new VersionCodec();
	CompositePacket					bodyWriter = new CompositePacket();
	Asn1Value					trailerWriter = new Asn1Value();

	/**
	 * Constructs an empty blank packet encoder.
	 */
    public PacketEncoder()
    {
    	// 0x30 is the DER SEQUENCE tag.
    	tag = 0x30;
    }

	@Override
	public void encodeTo(FieldWriter bs)
		throws ExceptionUtil
	{
		FieldWriter tlv = new FieldWriter();

		//Write the individual contained objects to one writer
		//so they can be joined into one packet
		headerWriter.encodeTo(tlv);
		// Written in the same order that readContent reads them.
		bodyWriter.encodeTo(tlv);
		trailerWriter.encodeTo(tlv);

		//Write the data from the joined writers.
		tlv.setTagByte(tag);
		bs.append(tlv.buildEncoding());
	}

	@Override
	protected int readContent(byte[] subBuffer, int bytesRead)
	{
		bytesRead = this.headerWriter.parse(subBuffer, bytesRead);
		// A partly read member returns early, so the caller can resume from the returned offset.
		if (!headerWriter.decoded)
			return bytesRead;

		bytesRead = this.bodyWriter.readNext(subBuffer, bytesRead);
		if (!bodyWriter.complete)
			return bytesRead;

		bytesRead = this.trailerWriter.parse(subBuffer, bytesRead);
		if (!trailerWriter.complete)
			return bytesRead;

		return skipEndOfContents(subBuffer, bytesRead);
	}
}
