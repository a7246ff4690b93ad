/*
 * Encodes and decodes a BER sequence (tag 48) holding an object identifier followed by optional
 * content tagged 160. The identifier chooses which decoder reads the content. source, when given,
 * is passed to four of the six content decoders.
 */
package LanneTro;

class CmsContentInfoParser extends Asn1Type {
	OidDecoder header = new OidDecoder();
	ChainedCodec2 innerParser = new ChainedCodec2(160);
	private TagInfo source;
	
public CmsContentInfoParser() {
		
		tag = 48;
	}
	public CmsContentInfoParser(TagInfo source) {
		this.source=source;		
		tag = 48;
	}

	@Override
	public void encode(BerCodec out)throws DriverException 
	{
		
		OutputBuffer buf=new OutputBuffer();
		
		header.encode(buf);
		if(innerParser.isPresent())
		   {
			innerParser.encode(buf);
		   }
		     
		buf.setTag(tag);
		
		out.appendData(buf.encode()); 
	}

	
	@Override
	protected int decodeContent(byte[] buf,int offset) 
	{
		
		int i = offset;
		
		i=header.decode(buf, i);
		if(header.decoded)
		{
			// With indefinite length, two zero bytes right after the identifier end the sequence,
			// so no content is present; fewer than two remaining bytes return the offset to wait
			// for more input. With definite length, the content is absent once the identifier's
			// header and content length reach this sequence's content length.
			int contentEnd = (header.headerLength + header.contentLength);
			if (indefiniteLength) {

				if ((i + 1) < buf.length) {
					if (readTag(buf, i) == 0x00 && readTag(buf, i + 1) == 0x00) {
						innerParser.setPresent(false);
					}

				} else {
					return i;
				}

			} else if (contentEnd >= contentLength) {

				innerParser.setPresent(false);
			}
		
			
			// Each listed identifier maps to one content decoder, and any other identifier throws
			// DriverException 224.
			if(innerParser.isPresent())
			{
				if(header.oid.equals("1.2.840.113549.1.7.3"))
				{
					SequenceType value = new SequenceType(source);
					i = innerParser.decodeWith(buf, i, value);
				}
				else if(header.oid.equals("1.2.840.113549.1.7.2"))
				{
					ContextSpecificSequence value = new ContextSpecificSequence(source);
					i = innerParser.decodeWith(buf, i, value);
				}else if(header.oid.equals("1.2.840.113549.1.7.1"))
				{
					ByteStreamEncoder value = new ByteStreamEncoder(source);
					i = innerParser.decodeWith(buf, i, value);
				}else if(header.oid.equals("1.2.840.113549.1.9.16.1.9"))
				{
					TripleStageCodec value = new TripleStageCodec(source);
					i = innerParser.decodeWith(buf, i, value);
				}else if(header.oid.equals("1.2.840.113549.1.7.6"))
				{
					EncryptedDataContent value = new EncryptedDataContent();
					i = innerParser.decodeWith(buf, i, value);
				}
				else if(header.oid.equals("1.3.6.1.5.5.7.12.3"))
				{
					PkiResponseContent value = new PkiResponseContent();
					i = innerParser.decodeWith(buf, i, value);
				}
				else
				{
					throw new DriverException(224,"Unrecognized Content-Type object identifier "+header.oid);				
				}
			}
			// finish runs only when the content is absent or fully decoded, so a partly decoded
			// content returns the offset reached without finishing.
			if(!innerParser.isPresent() || innerParser.decoded)
			{
				i=finish(buf, i);
			}
		}
		
		return i;
	}
	
}
