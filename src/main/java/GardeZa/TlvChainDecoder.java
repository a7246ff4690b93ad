package GardeZa;

class TlvChainDecoder extends ByteFilter2
{
	ValueDecoder		firstElement = new ValueDecoder();	
	SequenceCodec secondElement = new SequenceCodec();
	AsyncFlushTask thirdElement = new AsyncFlushTask();

	public TlvChainDecoder()
	{
		// Outer tag 48, the DER SEQUENCE tag.
		tag = 48;
	}




    // Encode the three elements inside one element carrying this tag.
	@Override
	public void encode(ByteWriter3 derOut) throws CryptoException4  
	{
		ByteWriter3 temp = new ByteWriter3();
		 
	    firstElement.encode(temp);
	    secondElement.encode(temp);
	    thirdElement.encode(temp);
	    
	    // The three children are written into one buffer, then wrapped under this class's tag.
	    temp.setTagOverride(tag);
	    
	    derOut.writeRaw(temp.buildEncoding());
	}


    // Decode the elements in turn, stopping when one is not parsed.
	@Override
	protected int decodeContent(byte[] input, int index)
	{
	    // Returns the position reached; a child that fails to parse stops decoding there, leaving
	    // later elements unparsed.
	    int i = index;

	    // instance 1
	    i = firstElement.parse(input, i);

	    if(!firstElement.parsed)
	        return i;

	    // instance 2
	    i = secondElement.parse(input, i);

	    if(!secondElement.parsed)
	        return i;

	    // instance 3
	    i = thirdElement.parse(input, i);

	    if(!thirdElement.parsed)
	        return i;

	    return finishDecode(input, i); 
	}
}
