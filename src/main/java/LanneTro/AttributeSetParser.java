/*
 * BER encoder and decoder for a sequence (tag 48) made of an optional leading element tagged 160,
 * six required fields in fixed order, and three optional trailing elements tagged 161 to 163.
 * encode writes the present parts into a buffer, sets the sequence tag and appends the result.
 * decodeContent reads the same order and returns the offset reached as soon as a required field
 * does not report decoded; it calls finish only after the whole layout has been read.
 */
package LanneTro;

class AttributeSetParser extends Asn1Type {
	
	ChainedCodec2 tagged160 = new ChainedCodec2(160);
	SequenceComponent field1 = new SequenceComponent();
	AlgorithmParser field2 = new AlgorithmParser();
	StreamEncoder2 field3 = new StreamEncoder2();
	TwoPartDigest field4 = new TwoPartDigest();
	
	StreamEncoder2 field5 = new StreamEncoder2();
	RsaKeyLoader field6 = new RsaKeyLoader();
	ChecksumCodec2 tagged161 = new ChecksumCodec2();
	ChecksumCodec2 tagged162 = new ChecksumCodec2();
	ChecksumCodec2 tagged163 = new ChecksumCodec2();
	/**
	 * Record that the presence of each trailing tag has been tested, so later decodeContent calls
	 * on this instance skip the test; nothing resets them.
	 */
	private boolean seen161=false;
	private boolean seen162=false;
	private boolean seen163=false;

	/**
	 * The optional elements start absent, and decoding marks them present only when their tag is
	 * found.
	 */
	public AttributeSetParser()
	{
		tag = 48;
		tagged161.setExplicitTag(161);
		tagged162.setExplicitTag(162);
		tagged163.setExplicitTag(163);
		tagged161.setPresent(false);
		tagged162.setPresent(false);
		tagged163.setPresent(false);
		tagged160.delegate = new DefaultSession();
	}





	@Override
	public void encode(BerCodec out)throws DriverException {
		
		OutputBuffer buf= new OutputBuffer();
		
		if(tagged160.isPresent())
		{	tagged160.encode(buf);
		}
		field1.encode(buf);
		field2.encode(buf);
		field3.encode(buf);
		field4.encode(buf);
		field5.encode(buf);
		
		field6.encode(buf);
		
		// The sequence tag is set before the optional trailing elements are appended, and each
		// element's explicit tag is set again before it is encoded.
		buf.setTag(tag);
		if(tagged161.isPresent())
		{	tagged161.setExplicitTag(161);
		    tagged161.encode(buf);
		}
		
		if(tagged162.isPresent())
		{	tagged162.setExplicitTag(162);
		    tagged162.encode(buf);
		}
		
		if(tagged163.isPresent())
		{	tagged163.setExplicitTag(163);
		    tagged163.encode(buf);
		}
		out.appendData(buf.encode());
	
	}

	@Override
	protected int decodeContent(byte[] buf,int offset) 
	{
		// An offset at or past the end returns unchanged, with nothing decoded.
		if(offset>=buf.length)
		{
		  return offset;
		}
		
		int i = offset;
		
		if(readTag( buf, i)==160)
		{
			i = tagged160.decode(buf, i);	
		}
		else
		{
		  tagged160.setPresent(false);
		}
		
		// Each required field must report decoded before the next one is read; otherwise the
		// offset reached so far is returned without calling finish.
		i = field1.decode(buf, i);
		if(!field1.decoded)
		{
			return i;
		}
		
		i = field2.decode(buf, i);
		if(!field2.decoded)
		{
			return i;
		}
		
		i = field3.decode(buf, i);
		if(!field3.decoded)
		{
			return i;
		}
		
		i = field4.decode(buf, i);
		if(!field4.decoded)
		{
			return i;
		}
		
		i = field5.decode(buf, i);
		if(!field5.decoded)
		{
			return i;
		}
		
		i = field6.decode(buf, i);
		if(!field6.decoded)
		{
			return i;
		}


		
		// If the input ends before a trailing tag can be tested, decoding returns without finish.
		// A non-matching tag leaves the element absent and the offset unchanged.
		if(!seen161)
		{
			if(i>=buf.length)
			{
			  return i;
			}
			checkTag161(buf,i);
		}		
		if(tagged161.isPresent())
		{
			i = tagged161.decode(buf, i);			
		}
		
		if(!seen162)
		{
			if(i>=buf.length)
			{
			  return i;
			}
			checkTag162(buf,i);
		}		
		if(tagged162.isPresent())
		{
			i = tagged162.decode(buf, i);			
		}
		
		if(!seen163)
		{
			if(i>=buf.length)
			{
			  return i;
			}
			checkTag163(buf,i);
		}		
		if(tagged163.isPresent())
		{
			i = tagged163.decode(buf, i);			
		}
		
		i=finish(buf, i);		
		return i;
	}


	
	/**
	 * Only ever sets the element present and never clears it, so presence from an earlier decode
	 * is kept.
	 */
	private void checkTag161(byte[] buf,int offset)
	{
		if( readTag( buf, offset)==161)
		{
			tagged161.setPresent(true);			
		}		
		seen161=true;
	}

	private void checkTag162(byte[] buf,int offset)
	{
		if( readTag( buf, offset)==162)
		{
			tagged162.setPresent(true);			
		}		
		seen162=true;
	}
	private void checkTag163(byte[] buf,int offset)
	{
		if( readTag( buf, offset)==163)
		{
			tagged163.setPresent(true);			
		}		
		seen163=true;
	}
	

}
