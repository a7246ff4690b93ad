/*
 * Reads the header of a dynamic-Huffman Deflate block and builds literal/length and distance
 * decoding tables from it. readHeader is a resumable state machine: when input runs short it
 * returns false, keeps its progress in fields, and resumes at the same step on the next call. Its
 * cases fall through in order: counts, then code-length code lengths, then the run-length coded
 * lengths that decodeLengths fills. After it returns true, the two getters build tables from the
 * split lengths.
 */
package GardeZa;

/**
  * Deflate Huffman decoder
  *
  */
  public class DeflateDecoder
  {
    private static int[] codeLengthOrder = new int[19];
    /**
     * Gives, for the i-th 3-bit header entry, the symbol whose code length it sets; for example,
     * the first entry sets symbol 16.
     */
    public int[] buildCodeLengthOrder()
    {
      int[] order = new int[19];

      order[0] = 16;
      order[1] = 17;
      order[2] = 18;
      order[3] = 0;
      order[4] = 8;
      order[5] = 7;
      order[6] = 9;
      order[7] = 6;
      order[8] = 10;
      order[9] = 5;
      order[10] = 11;
      order[11] = 4;
      order[12] = 12;
      order[13] = 3;
      order[14] = 13;
      order[15] = 2;
      order[16] = 14;
      order[17] = 1;
      order[18] = 15;

      return order;
    }

    	public DeflateDecoder()
    	{
      		// Each constructor refills the static table with the same values, and state 0 starts
      		// readHeader at the literal count.
      		codeLengthOrder = buildCodeLengthOrder();
      		state = 0;
    	}
    
	private int literalCount;
	private int distanceCount;
	private byte[] literalLengths;
	private byte[] distanceLengths;
	private byte[] allLengths;
	private byte[] codeLengthLengths;
	private HuffmanTable2 codeLengthDecoder;
	int index;
	int symbol;
	byte repeatFlag = 0;
	
	int state;
	/**
	 * Resume marker for decodeLengths: 6 means a new symbol must be decoded, and 7 means symbol is
	 * held while its extra bits are still pending.
	 */
	int phase;
	int codeLengthCount;
	
	boolean decodeLengths(BitInputStream2 input, byte[] lengths, HuffmanTable2 decoder) throws ArrayIndexOutOfBoundsException
	{
	    while( index < lengths.length )
	    {
	    	if(phase == 6){
	    		symbol = decoder.decodeSymbol(input);
	    		if(symbol == -1) return false;
	    		phase = 7;
	    	}
	    	

			switch (symbol)
			{
		    case 16:
		      // repeat previous
		      byte previous = lengths[index-1];

		      int repeatCount = ( 3 + input.tryReadBits(2) );
		      
		      // A count of 2 means tryReadBits gave -1, and phase stays 7 so a later call reuses
		      // symbol. For example, extra bits of 3 copy the previous length 6 times.
		      if(repeatCount == 2) return false;
		      else phase = 6;

		      for (int i = 0; i < repeatCount; i++)
		        lengths[index++] = previous;

		      break;

		    case 17:
		      // repeat zero
		      int rc1 = ( 3 + input.tryReadBits(3) );
		      if(rc1 == 2) return false;
		      else phase = 6;

		      for (int i = 0; i < rc1; i++)
		        lengths[index++] = 0;

		      break;

		    case 18:
		      // repeat zero
		      int rc2 = ( 11 + input.tryReadBits(7) );
		      if(rc2 == 10) return false;
		      else phase = 6;
		      
		      for (int i = 0; i < rc2; i++)
		        lengths[index++] = 0;
		      
		      break;

		    default:
		      //just a length
		      lengths[index++] = (byte)symbol;
		      phase = 6;
		      break;
			}
	    }
	    return true;
  	}
	


  	public boolean readHeader(BitInputStream2 input) throws BerException
  	{
  		try{
  		switch(state)
  		{
	  		case 0:
		  		// For example, 5 bits of 29 give 286 literal/length codes.
		  		int lc = input.readBits(5);
		  		if (lc == -1)
		  			return false;
		  		literalCount = lc + 257;
		    	state = 1;
	  		case 1:
	  			int dc = input.readBits(5);
	  			if (dc == -1)
	    			return false;
	    		distanceCount = dc +1;
	    		state =2;
	    		// Literal and distance lengths are decoded into one array, so a repeat code can
	    		// span both sets; they are split only after all are read.
	    		allLengths = new byte[literalCount + distanceCount];
	    	case 2:
	    		int ccc = input.readBits(4);
	    		if (ccc == -1)
	    			return false;
	    		codeLengthCount = ccc + 4;
	    		codeLengthLengths = new byte[19];
	    		index = 0;
	    		state = 3;
	    	case 3:
	    		while ( index < codeLengthCount )
	    		{
	      			int bits = input.tryReadBits(3);
	      			if( bits == -1 ) return false;
	      			// Symbols not listed keep length 0 when codeLengthCount is below 19.
	      			codeLengthLengths[ codeLengthOrder[index] ] = (byte)bits;
	      			index++;
	    		}
	    		codeLengthDecoder = new HuffmanTable2(codeLengthLengths);
	    		index = 0;
	    		state = 4;
	    		phase = 6;
	    	case 4:
	    		if(decodeLengths(input, allLengths, codeLengthDecoder))
	    		{
	    			literalLengths = new byte[literalCount];
	    			distanceLengths = new byte[distanceCount];
	    			System.arraycopy(allLengths, 0, literalLengths, 0, literalLengths.length);
	    			System.arraycopy(allLengths, literalLengths.length, distanceLengths,
	  	      			0, distanceLengths.length);
	    			return true;
	    		}
	    		return false;
  		}
  		}
  		catch(Exception ex){
  			// Other exceptions, such as a repeat running past the lengths array, become error 101.
  			if(ex instanceof BerException){
  				throw (BerException)ex;
  			}
  			else{
  				throw (new BerException(101, "Error in file header"));	
  			}
  		}  		
  		return true;
  	}

  public HuffmanTable2 getLiteralDecoder() throws BerException
  { return new HuffmanTable2(literalLengths); }

  public HuffmanTable2 getDistanceDecoder() throws BerException
  { return new HuffmanTable2(distanceLengths); }
}
