package LanneTro;

 class ExtensionsMessage extends BerDecoder
{
	ReservedBase tagsField = new ReservedBase();
	AesBlockEncryptor				headerField= new AesBlockEncryptor();
	CmsContentParser		keyField = new CmsContentParser();
	ExtendedCertificatesAndCertificates		trustFlag= new ExtendedCertificatesAndCertificates();
	BerDecoder				flagField = new BerDecoder();
	AesBlockEncryptor				padField = new AesBlockEncryptor();

	private boolean				trustFlagSeen = false;
	private boolean				flagFieldSeen = false;

	public ExtensionsMessage()
	{
		// 0x30 is the DER SEQUENCE tag. 0xa0 and 0xa1 are the context-specific constructed tags
		// [0] and [1] of the two optional fields.
		expectedTag = 0x30;
		trustFlag.expectedTag = 0xa0;
		flagField.setAllowEmpty(false);
	}

	public ExtensionsMessage(ByteWriter codec)
	{
		keyField = new CmsContentParser(codec);
		expectedTag = 0x30;
		trustFlag.expectedTag = 0xa0;
		flagField.setAllowEmpty(false);
	}

	@Override
	public void encodeTo(DerWriter3 bs) throws EncodingException2
	{
		DerWriter3 encoded = new DerWriter3();
		
		//If version not specified explicitly assume the default.
		tagsField.value = 1;

		//Append all the sequence members
		tagsField.encodeTo(encoded);
		headerField.encodeTo(encoded);
		keyField.encodeTo(encoded);

		//Set the tags for the optional fields and append them
		//if they are present.
		if(trustFlag.isAllowEmpty())
		{
			trustFlag.setExpectedTag(0xa0);
			trustFlag.encodeTo(encoded);
		}
		if(flagField.isAllowEmpty())
		{
			flagField.setExpectedTag(0xa1);
			flagField.encodeTo(encoded);
		}

		//Append the last member.
		padField.encodeTo(encoded);

        //Encode the sequence with the current tag.
		encoded.setTagNumber(expectedTag);

		//Send this data into the stream.
		bs.appendBytes(encoded.finish());
	}

	@Override
	protected int readContent(byte[] raw, int b)
	{
		b = tagsField.decode(raw, b);
		if (!tagsField.complete)
			return b;

		b = headerField.decode(raw, b);
		if (!headerField.complete)
			return b;

		b = keyField.decode(raw, b);
		if (!keyField.complete)
			return b;

		//First optional element so see if we have to parse it.
		if (!trustFlagSeen)
		{
			// Out of input: return so the caller can resume. The seen flag stays false, so the tag
			// is checked again next time.
			if (b >= raw.length)
				return b;

			// Only peeks at the tag byte; the decode below consumes the field.
			this.readTrustFlag(raw, b);
		}

		if (trustFlag.isAllowEmpty())
		{
			b = trustFlag.decode(raw, b);
		}

		//Second optional element so see if it needs to be parsed.
		if (!flagFieldSeen)
		{
			if (b >= raw.length)
				return b;

			this.readFlagField(raw, b);
		}

		if (flagField.isAllowEmpty())
		{
			b = flagField.decode(raw, b);
		}

		// Required final member; the sequence closes after it.
		b = padField.decode(raw, b);
		if (!padField.complete)
			return b;

		return skipEndOfContents(raw, b);
	}

  private void readTrustFlag(byte[] raw, int b)
	{
		int tagNumber = unsignedByte(raw, b);

		if (tagNumber == 0xa0)
		{
			trustFlag.setAllowEmpty(true);
		}
		else
		{
			trustFlag.setAllowEmpty(false);
		}
		trustFlagSeen = true;
	}

  private void readFlagField(byte[] raw, int b)
	{
		int tagNumber = unsignedByte(raw, b);

		if (tagNumber == 0xa1)
		{
			flagField.setAllowEmpty(true);
		}
		else
		{
			flagField.setAllowEmpty(false);
		}
		flagFieldSeen = true;
	}
}
