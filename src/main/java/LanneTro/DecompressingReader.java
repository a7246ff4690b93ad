package LanneTro;

/**
 * Codec that inflates compressed input data.
 */

class DecompressingReader extends OptionalFlagCodec {
  /** Inflating stream reading the compressed input */
  private AuthenticationRequiredException inflater = null;

  /** Source set via setSource(), handed to the compressed input */
  private ResultInputStream source = null;

  /** Input around the compressed data */
  private CompressedInput input =  null;

  /**
   * Make a new DecompressingReader object.
   */
  public DecompressingReader() {
  } // end of constructor


  /**
   * Processes some data and sets the state to finished when done.
   * @return (boolean) true | if the state changed to finished
   * @throws PgpException | when cannot process compressed data
   */
  @Override
  protected boolean decodeChunk()
  {
    try {
      // state machine
      switch (state)
      {
        case 0:
    			// see if there is any data at all
    			if (inputBuffer.size() < 1) {
    		  	return false; // wait for data
    		  }

    		  // create input to read what inflater supplies
    			this.input = new CompressedInput(inputBuffer, source);
    			
          // start inflater by opening it up for reading
          inflater = new AuthenticationRequiredException(this.input);
          // fill buffer with some bytes
          inflater.fillBuffer();
          // There is no break, so control goes straight on into state 1 and reads output in the
          // same call.
          state = 1;  // get data as long as available

        case 1:
          // Decompression stops when the output buffer is full and resumes on the next call.
          while (outputBuffer.freeSpace() > 0)
          {
            // get a few bytes from inflater back
            int b = inflater.read();
            if (b==-1) {
            	// last data... we're done
            	state = 7;
            	// True is returned only once, when the state moves to finished.
            	return true; 
         	  }
            
            outputBuffer.write(b);
          } // end of while(bytes available)
          return false;  // stay in state for more decompressed data

        case 7:
          // done yet ...
          return false;

        // State 14 is set by finish(); output the inflater still holds is read out before the
        // state moves to finished.
        case 14: // finish was called
          while (inflater != null && outputBuffer.freeSpace() > 0)
          {
            int b = inflater.read();
            if (b==-1) { inflater = null; break; }
            outputBuffer.write(b);
          }
          if (inflater != null) return false; // output buffer full, stay for more data
          // next state is finished
          state = 7;
          return true; 
          
        default:
          // one of the conditions above should have matched!
          throw new PgpException(199, "End of case statement!");
      } // end of switch(state)
    } // end of try
    catch (PgpException e)
    {
      // Code 130 is treated as not ready yet and returns false, except after finish(), when no
      // more data will come; every other PgpException goes to the caller.
      if (e.getCode()==130 && state != 14) return false;
      throw e;
    }
    catch (Exception e)
    {
      // Any other exception becomes code 104 and its cause is dropped.
      throw new PgpException(104, "Error decoding compressed data.");
    }
  } // end of decodeChunk()


  /**
   * Signal the current chunk has come to a natural end.
   */
  @Override
  public void finish() {

    // change next client call behaviour to finished ...
    this.state = 14; // set finished once current data is consumed
  }  // end of finish()


  /**
   * Provide a source for the compressed input.
   * @param source ResultInputStream
   */
  public void setSource(ResultInputStream source) {
    this.source = source;
  }  // end of setSource()

}  // end of class DecompressingReader
