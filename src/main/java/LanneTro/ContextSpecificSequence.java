package LanneTro;

class ContextSpecificSequence extends Asn1Type
{
	public ContextSpecificSequence()
	{
		super();
		// Both constructors build the same fields; only the content-info parser differs, taking
		// the data context when one is given.
		version = new DefaultSession();
		fileSession = new RdnSequenceCodec();
		contentInfo = new CmsContentInfoParser();
		extCerts = new ExtendedCertificatesSequence2();
		checksum = new ChecksumCodec2();
		signerInfos = new SignerInfos();

		// Set the IDs of context-specific types.
		tag = 48;
		extCerts.tag = 0xa0;
		// The [1] element is absent by default and only becomes present when decoding sees its
		// tag.
		checksum.setPresent(false);
	}

	public ContextSpecificSequence(TagInfo dataContext)
	{
		super();
		version = new DefaultSession();
		fileSession = new RdnSequenceCodec();
		contentInfo = new CmsContentInfoParser(dataContext);
		extCerts = new ExtendedCertificatesSequence2();
		checksum = new ChecksumCodec2();
		signerInfos = new SignerInfos();

		// Set the IDs of context-specific types.
		tag = 48;
		extCerts.tag = 0xa0;
		checksum.setPresent(false);
	}

	/**
	 * @see LanneTro.Asn1Type#encode(LanneTro.BerCodec)
	 */
	@Override
	public void encode(BerCodec ber) throws DriverException
	{
		BerCodec content = new BerCodec();

		// Create content
		version.v = 1;
		version.encode(content);
		fileSession.encode(content);
		contentInfo.encode(content);
		if (extCerts.isPresent())
		{
			extCerts.setContextTag(0xa0);
			extCerts.encode(content);
		}
		if (checksum.isPresent())
		{
			checksum.setContextTag(0xa1);
			checksum.encode(content);
		}
		signerInfos.encode(content);

		// Tag content and append it
		content.setTag(tag);
		ber.appendData(content.encode());
	}

	/**
	 * @see LanneTro.Asn1Type#decodeContent(byte[], int)
	 */
	@Override
	protected int decodeContent(byte[] data, int pos)
	{
		pos = version.decode(data, pos);
		if (!version.decoded)
			return pos;

		pos = fileSession.decode(data, pos);
		if (!fileSession.decoded)
			return pos;

		pos = contentInfo.decode(data, pos);
		if (!contentInfo.decoded)
			return pos;

		// The optional-tag probe runs once per instance; the flag keeps a repeated decode from
		// re-reading the presence of [0].
		if (!_seenTag160)
		{
			// Running out of data here ends decoding before signerInfos, leaving it undecoded.
			if (pos >= data.length)
				return pos;

			// [0] certs
			readTag160(data, pos);
		}

		if (extCerts.isPresent())
			pos = extCerts.decode(data, pos);

		if (!_seenTag161)
		{
			if (pos >= data.length)
				return pos;

			// [1] revocation list
			readTag161(data, pos);
		}

		if (checksum.isPresent())
			pos = checksum.decode(data, pos);

		pos = signerInfos.decode(data, pos);
		if (!signerInfos.decoded)
			return pos;

		return finishDecode(data, pos);
	}

	/**
	 * Checks for tag 160 and sets "extCerts.isPresent()" accordingly.
	 * The position MUST point to the first byte of a valid tag structure
	 * when this method is called.
	 *
	 */
	private void readTag160(byte[] data, int pos)
	{
		// Only peeks at the tag and does not advance pos; the element's own decode consumes it.
		int tag = readTag(data, pos);
		if (tag == 0xa0)
			extCerts.setPresent(true);
		else
			extCerts.setPresent(false);

		_seenTag160 = true;
	}

	/**
	 * Checks for tag 161 and sets "checksum.isPresent()" accordingly.
	 * The position MUST point to the first byte of a valid tag structure
	 * when this method is called.
	 *
	 */
	private void readTag161(byte[] data, int pos)
	{
		int tag = readTag(data, pos);
		if (tag == 0xa1)
			checksum.setPresent(true);
		else
			checksum.setPresent(false);

		_seenTag161 = true;
	}

	private boolean _seenTag160 = false;
	private boolean _seenTag161 = false;
	DefaultSession version;
	RdnSequenceCodec fileSession;
	CmsContentInfoParser contentInfo;
	ExtendedCertificatesSequence2 extCerts;
	ChecksumCodec2 checksum;  // Optional field [1]
	SignerInfos signerInfos;
}
