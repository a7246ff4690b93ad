package LanneTro;

/**
 *  ASN.1 SEQUENCE of a header, a payload and an optional integer field.
 */

class SetQuery extends Asn1Object 
{
	// Elements of this Sequence
	AlgorithmWithParams headerCodec;
	/**
	 * The fields are encoded and decoded in order: header, payload, then the optional checksum.
	 */
	Adler32 payloadCodec;
	IntegerField checksumCodec;
	
	private boolean primed = false;
	
	/** Creates an empty sequence. */

	public SetQuery()
	{
		this.headerCodec = new AlgorithmWithParams();
		this.payloadCodec = new Adler32();
		this.checksumCodec = new IntegerField();
		this.tag = 0x30;
	}

	/** Create encoding. */

	@Override
	public void encodeTo(FieldWriter asn1Buffer)  throws ServiceException
	{
		FieldWriter temp = new FieldWriter();
		
		this.headerCodec.encode(temp);
		this.payloadCodec.encode(temp);
		
		// The checksum field is written only when it is marked present.
		if (this.checksumCodec.isPresent())
			this.checksumCodec.encode(temp);
		
		temp.setTagByte(this.tag);
		asn1Buffer.append(temp.buildEncoding());
	}

	/** Extract the fields from the encoded asn1Object. */

	@Override
	protected int readContent(byte[] asn1Object, int objectIndex)
	{
		int index = this.headerCodec.parse(asn1Object, objectIndex);
		
		if (!this.headerCodec.complete)
			return index;

		index = this.payloadCodec.parse(asn1Object, index);
	
		if (!this.payloadCodec.decoded)
			return index;
		
		// Whether the checksum is present is decided on the first decode that gets past the
		// payload; later calls reuse that decision.
		if (!this.primed)
		{
			// At the end of the input, primed stays false, so a later call can still decide.
			if (index >= asn1Object.length)
				return index;
			
			// the optional field is present when the next tag is an INTEGER
			int tag = peekTag(asn1Object, index);
			
			// Tag 2 is the ASN.1 INTEGER tag.
			if (tag == 2)
				this.checksumCodec.setPresent(true);
			else
				this.checksumCodec.setPresent(false);
			
			this.primed = true;
		}

		if (this.checksumCodec.isPresent())
			index = this.checksumCodec.parse(asn1Object, index);
		
		return finishDecode(asn1Object, index);
	}
}
