package GardeZa;

class PublicKeyInfoParser extends AbstractSequence2
{
	public static final int TAG_UNRECOGNIZED = 0xe1;

	DataCodec algorithmInfo = new DataCodec();
	BitStringParser keyInfo = new BitStringParser();
	AbstractSequence2 keyParser = null;


	public PublicKeyInfoParser()
	{
		this.expectedTag = 0x30;
	}


	@Override
	public void encodeTo(DerWriter writer) throws ErrorUtil
	{
		DerWriter mem = new DerWriter();
		this.algorithmInfo.encodeTo(mem);
		this.keyInfo.encodeTo(mem);
		mem.setEncodeTag(this.expectedTag);
		writer.appendData(mem.buildEncoding());
	}


	@Override
	protected int decodeContent(byte[] packet, int offset)
	{
		offset = this.algorithmInfo.decodeFrom(packet, offset);

		if (this.algorithmInfo.complete == false)
		{
			// Return so that we can resume decoding later when we get more data.
			return offset;
		}

		offset = this.keyInfo.decodeFrom(packet, offset);

		if (this.keyInfo.complete == false)
		{
			// Return so that we can resume decoding later when we get more data.
			return offset;
		}

		byte[] tmp = this.keyInfo.content;

		if (tmp[0] != 0)
		{
			throw new ErrorUtil(TAG_UNRECOGNIZED, "Unrecognized public key format.");
		}

		byte[] fragment = new byte[tmp.length - 1];

		System.arraycopy(tmp, 1, fragment, 0, fragment.length);

		if (this.algorithmInfo.algorithm.oid.equals("1.2.840.113549.1.1.1"))
		{
			this.keyParser = new DerSequence();
			this.keyParser.decodeFrom(fragment, 0);
		}
		else if (this.algorithmInfo.algorithm.oid.equals("1.2.840.10040.4.1"))
		{
			this.keyParser = new DhParameters();
			this.keyParser.decodeFrom(fragment, 0);
		}
		else if (this.algorithmInfo.algorithm.oid.equals("1.2.840.10045.2.1"))
		{
			this.keyParser = this.keyInfo;
		}
		else
		{
			throw new ErrorUtil(TAG_UNRECOGNIZED, "Unrecognized public key format.");
		}

		offset = skipEoc(packet, offset);

		return offset;
	}
}
