/*
 * Decodes and encodes a SEQUENCE made of an algorithm identifier and a bit string of public-key
 * bytes. Decoding returns early when either part is still incomplete and resumes when more data
 * arrives. Once both parts are complete, the OID picks how the key bytes are read: RSA
 * (1.2.840.113549.1.1.1) as a DerSequence, DSA (1.2.840.10040.4.1) as DhParameters, and EC
 * (1.2.840.10045.2.1) kept as the raw bit string.
 */
package GardeZa;

class PublicKeyInfoParser extends AbstractSequence2
{
	public static final int TAG_UNRECOGNIZED = 0xe1;

	RecordBase algorithmId = new RecordBase();
	TrailerBlock publicKeyBits = new TrailerBlock();
	/**
	 * Set only after a full decode, and null until then.
	 */
	AbstractSequence2 key = null;


	public PublicKeyInfoParser()
	{
		this.expectedTag = 0x30;
	}


	@Override
	public void encodeTo(BerBuffer writer) throws ErrorUtil
	{
		BerBuffer mem = new BerBuffer();
		this.algorithmId.encodeTo(mem);
		this.publicKeyBits.encodeTo(mem);
		mem.setTag(this.expectedTag);
		writer.appendBytes(mem.buildEncoded());
	}


	@Override
	protected int decodeContent(byte[] packet, int offset)
	{
		offset = this.algorithmId.decodeFrom(packet, offset);

		if (this.algorithmId.complete == false)
		{
			// Return so that we can resume decoding later when we get more data.
			return offset;
		}

		offset = this.publicKeyBits.decodeFrom(packet, offset);

		if (this.publicKeyBits.complete == false)
		{
			// Return so that we can resume decoding later when we get more data.
			return offset;
		}

		byte[] tmp = this.publicKeyBits.content;

		// The first content byte is the bit string's unused-bits count; only 0 is accepted, and
		// that byte is stripped, so 5 content bytes leave a 4-byte fragment.
		if (tmp[0] != 0)
		{
			throw new ErrorUtil(TAG_UNRECOGNIZED, "Unrecognized public key format.");
		}

		byte[] fragment = new byte[tmp.length - 1];

		System.arraycopy(tmp, 1, fragment, 0, fragment.length);

		if (this.algorithmId.algorithm.oid.equals("1.2.840.113549.1.1.1"))
		{
			this.key = new DerSequence();
			this.key.decodeFrom(fragment, 0);
		}
		else if (this.algorithmId.algorithm.oid.equals("1.2.840.10040.4.1"))
		{
			this.key = new DhParameters();
			this.key.decodeFrom(fragment, 0);
		}
		else if (this.algorithmId.algorithm.oid.equals("1.2.840.10045.2.1"))
		{
			this.key = this.publicKeyBits;
		}
		else
		{
			throw new ErrorUtil(TAG_UNRECOGNIZED, "Unrecognized public key format.");
		}

		offset = skipEoc(packet, offset);

		return offset;
	}
}
