package LanneTro;

 class ExtensionsMessage extends BerDecoder
{
	ReservedBase tagsField = new ReservedBase();
	HeaderField				headerField= new HeaderField();
	CmsContentParser		keyField = new CmsContentParser();
	ExtendedCertificatesAndCertificates		trustFlag= new ExtendedCertificatesAndCertificates();
	FlagField				flagField = new FlagField();
	PaddingField				padField = new PaddingField();

	private boolean				trustFlagSeen = false;
	private boolean				flagFieldSeen = false;

	public ExtensionsMessage()
	{
		expectedTag = 0x30;
		trustFlag.expectedTag = 0xa0;
		flagField.setPresent(false);
	}

	public ExtensionsMessage(PathTracker codec)
	{
		keyField = new CmsContentParser(codec);
		expectedTag = 0x30;
		trustFlag.expectedTag = 0xa0;
		flagField.setPresent(false);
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
		if(trustFlag.isPresent())
		{
			trustFlag.setTag(0xa0);
			trustFlag.encodeTo(encoded);
		}
		if(flagField.isPresent())
		{
			flagField.setTag(0xa1);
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
		b = tagsField.parse(raw, b);
		if (!tagsField.parsed)
			return b;

		b = headerField.parse(raw, b);
		if (!headerField.parsed)
			return b;

		b = keyField.parse(raw, b);
		if (!keyField.parsed)
			return b;

		//First optional element so see if we have to parse it.
		if (!trustFlagSeen)
		{
			if (b >= raw.length)
				return b;

			this.readTrustFlag(raw, b);
		}

		if (trustFlag.isPresent())
		{
			b = trustFlag.parse(raw, b);
		}

		//Second optional element so see if it needs to be parsed.
		if (!flagFieldSeen)
		{
			if (b >= raw.length)
				return b;

			this.readFlagField(raw, b);
		}

		if (flagField.isPresent())
		{
			b = flagField.parse(raw, b);
		}

		b = padField.parse(raw, b);
		if (!padField.parsed)
			return b;

		return finishContent(raw, b);
	}

  private void readTrustFlag(byte[] raw, int b)
	{
		int tagNumber = unsignedByte(raw, b);

		if (tagNumber == 0xa0)
		{
			trustFlag.setPresent(true);
		}
		else
		{
			trustFlag.setPresent(false);
		}
		trustFlagSeen = true;
	}

  private void readFlagField(byte[] raw, int b)
	{
		int tagNumber = unsignedByte(raw, b);

		if (tagNumber == 0xa1)
		{
			flagField.setPresent(true);
		}
		else
		{
			flagField.setPresent(false);
		}
		flagFieldSeen = true;
	}
}
