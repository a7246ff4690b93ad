package LanneTro;

/**
 * BER codec for a sequence of three fields followed by an optional context-tagged field.
 */
class PacketDecoder extends Asn1Object2
{
	public PacketDecoder()
	{
		super();

		this.CertificateVersion = new AsnIntegerValue();
		this.SequenceNumber = new DefaultSequence();
		this.RecipientInfo = new OctetStringValue2();
		this.UnprotectedAttributes = new BitCodec();
		// 48 (0x30) is the BER universal constructed SEQUENCE tag. 160 (0xA0) is context-specific
		// [0], constructed, and marks the optional field, which is absent until seen.
		this.expectedTag = 48;
		this.UnprotectedAttributes.setPresent(false);
		this.UnprotectedAttributes.expectedTag = 160;
	}

	/**
	 * Encode the structure.
	 */
	@Override
	public void writeContent(AsnCodec enc) throws EncodingException
	{
		AsnCodec seq = new AsnCodec();
		this.CertificateVersion.encode(seq);
		this.SequenceNumber.encode(seq);
		this.RecipientInfo.encode(seq);
		if (this.UnprotectedAttributes.isPresent())
		{
			// The [0] tag is set again on each encode so the optional field is always written
			// under 160.
			this.UnprotectedAttributes.setTag(160);
			this.UnprotectedAttributes.encode(seq);
		}

		//Write the sequence header.
		seq.setTag(this.expectedTag);
		enc.writeRaw(seq.buildOutput());
	}

	/**
	 * Decode the structure.
	 */
	@Override
	protected int decodeContent(byte[] source, int offset)
	{
		// max is the end of this structure's body. If the three required fields end exactly there,
		// the optional field is absent.
		int max = offset + this.bodyLength;
		int pos = offset;

		pos = this.CertificateVersion.read(source, pos);
		// An incomplete field stops decoding and returns the position reached without calling
		// finish.
		if (!this.CertificateVersion.complete)
			return pos;

		pos = this.SequenceNumber.read(source, pos);
		if (!this.SequenceNumber.complete)
			return pos;

		pos = this.RecipientInfo.read(source, pos);
		if (!this.RecipientInfo.complete)
			return pos;

		if (pos == max)
			return finish(source, pos);

		//UnprotectedAttributes is OPTIONAL. Check whether the optional tag has been specified. If so, 
		//we assume that this field is present. Else, assume that it is not and continue decoding.
		if (!this.markerSeen)
		{
			// With no byte left to peek, markerSeen stays false so the tag check runs again on a
			// later call.
			if (pos >= source.length)
				return pos;

			scanForMarker(source, pos);
		}

		if (this.UnprotectedAttributes.isPresent())
		{
			// The optional field is present.
			pos = this.UnprotectedAttributes.read(source, pos);
		}

		return finish(source, pos);
	}

	/**
	 * Set the optional field marker.
	 */
	private void scanForMarker(byte[] source, int offset)
	{
		if (peekTag(source, offset) == 160)
			this.UnprotectedAttributes.setPresent(true);

		// Once set, later decodes reuse the earlier presence decision instead of peeking again.
		this.markerSeen = true;
	}

	// Definitions for marker decoding
	private boolean markerSeen = false;

	// Data Members
	AsnIntegerValue CertificateVersion;

	DefaultSequence    SequenceNumber;

	OctetStringValue2  RecipientInfo;

	BitCodec           UnprotectedAttributes;
}
