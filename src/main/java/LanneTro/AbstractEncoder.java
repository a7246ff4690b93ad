package LanneTro;

/**
 * 
 * AbstractEncoder
 * Used for encoding/decoding ASN data items
 */
class AbstractEncoder {
	//
	// [TLV] Tag, Length, Value
	//
	/** expectedTag */
	int expectedTag = 5;
	/**
	 * Holds the value bytes of one TLV item, without its tag and length.
	 */
	byte[] content = new byte[0];
	/** Tag verification */
	boolean checkTag = true;
	boolean ready = true;
	int headerLength = 0;
	//
	// Decoded values
	//
	/** Tag decoded */
	int tag = 0;
	/** Length decoded */
	int length = 0;
	/**
	 * Set when the length byte is 0x80 (long form with zero length octets).
	 */
	boolean indefinite = false;

	/**
	 * headerParsed and complete make decodeStep resumable. Once complete is set, later calls
	 * return the offset unchanged.
	 */
	boolean headerParsed = false;
	boolean complete = false;
	
	/**
	 * @param expectedTag
	 */
	public void setExpectedTag(int expectedTag) {
		this.expectedTag = expectedTag;
	}
	
	public void setCheckTag(boolean checkTag) {
		this.checkTag = checkTag;
	}
	
	public void setReady(boolean bReady) {
		this.ready = bReady;
	}
	
	/**
	 * isReady
	 * @return
	 */
	public boolean isReady() {
		return ready;
	}
	
	/**
	 * encodeTo
	 *  content contains the value for the type
	 * @param der
	 */
    public void encodeTo(DerEncoder der) throws SshException {
        der.writeTaggedContent(content, expectedTag);
    }

    public void encode(DerEncoder der) throws SshException { encodeTo(der); }

    public void writeTo(DerEncoder der) throws SshException { encodeTo(der); }

    public void write(DerEncoder der) throws SshException { encodeTo(der); }
    
	/**
	 * decodeAll
	 * Decodes the whole item from a byte array.
	 * @param in
	 * @throws SshException
	 */
    public void decodeAll(byte [] in) throws SshException {
    	// decode contents
    	decodeStep(in,0);
        // decodeAll needs the whole item in one array. Partial input throws instead of waiting for
        // more bytes.
        if (!complete) {
            throw new SshException(447,
                    "No more data.");
        }
    }
	
    /**
     * 
     * @param in
     * @param offset
     * @return
     * @throws SshException
     */
    public int decodeStep(byte[] in, int offset)
    throws SshException
    {
        // Returns the offset of the first unconsumed byte. If the header is incomplete, nothing is
        // consumed, and the caller should resupply from the returned offset with more data.
        if ( complete )
            return offset;

        // Have we decoded the initial part?
        if (!headerParsed)
        {
            offset = readHeader(in,offset);
            if (!headerParsed)
                return offset;      // Not enough data bytes for head
            // Decided to go on and check tag
            if (checkTag)
                checkTagMatch();      // May throw exception

            // A definite item of length 0 completes with empty content.
            if (!indefinite && length == 0) {
                content = new byte[0];
                complete = true;
                onComplete();
                return offset;
            }
        }

        // Process contents
        offset = decodeContent(in,offset);
        if ( complete )
            onComplete();
        return offset;
    }


    /**
     * 
     * @param buffer
     * @param offset
     * @return
     */
    protected int decodeContent(byte[] buffer,
                           int offset)
    {
        if (indefinite)
        {
            throw new SshException(702,
                    "Not implemented.");
        }
            
        // Do we have all the data bytes?
        if (headerParsed && (offset+length <= buffer.length))
        {
            // Content is only taken once all length bytes are present. Otherwise the offset stays
            // where the content starts.
            content=ByteUtil.subArray(buffer,
                              offset,
                              length);
            offset+=length;
            complete = true;
            offset = skipEndOfContents(buffer, offset);
        }
        
        return offset;
    }
	
    protected void onComplete() {
    }
    
	/**
	 * readHeader
	 * @param buffer
	 * @param offset
	 */
	public int readHeader(byte[] buffer, int offset)
    {
        int headerBytes = 0;            // Count consumed head bytes
        
        // Does the buffer contain enough bytes for header?
        if (buffer.length-offset<2)
            return offset;
    
        // Get tag
        tag = unsignedAt(buffer,offset++);
        headerBytes++;
        // Multi-byte (high tag number) tags, with all five low bits set, are rejected.
        if ((tag & 0x1f) == 0x1f)
            throw new SshException(305,
                "Unsupported version.");

        // Get the length
        int val = unsignedAt(buffer,offset++);
        headerBytes++;

        // Zero entry?
        complete = (tag & ~0x20) == 0 && (val & ~0x20) == 0;
        // A tag byte and length byte that are both zero (ignoring 0x20), as in 00 00, mark a zero
        // entry and end the decode at once.
        if (complete)
            return offset;
        
        // Get length bytes
        if ((val & 0x80)>0)
        {
            // Calculate length of the length field value
            byte el = (byte)(val & ~0x80);
            // 0x80 means indefinite length, and content begins at the next byte.
            indefinite = el==0;
            if (indefinite) {
            	// When indefinite then next octet is first content octet
            	headerParsed = true;
                return offset;
            }
            else if (el>4) {
            	// More than four length octets cannot fit the int length.
            	throw new SshException(446,"Error decoding.");
            }
            
            // Collect length bytes 
            length = 0;
            // Too few length octets: rewind two bytes to the tag so the whole header is read again
            // later. For example, 30 82 followed by only one byte.
            if (offset+el>buffer.length) {
            	// not enough bytes to read len
                return offset-2;
            }
            
            for (int i=0; i<el; i++) {
                // Length octets are big-endian, so 82 01 00 gives 256.
                length = (length << 8) | unsignedAt(buffer,offset++);
                headerBytes++;
            }
        }
        else {
            // Short form length
            length = val;
        }

        headerParsed = true;
        // Counts the tag, the length byte and any long-form octets. For example, 30 82 01 00 gives
        // 4.
        headerLength = headerBytes;
        return offset;
    }

	/**
	 * unsignedAt
	 * @param buffer
	 * @param offset
	 * @return
	 */
	protected int unsignedAt(byte [] buffer, int offset)
	{
		byte b = buffer[offset];
		// Masks the sign-extended byte to 0..255.
		return (int) b & 0xFF;
	}
	
    /**
     * getContent
     * Quick way to get the content for a simple case.
     * @return
     */
	public byte [] getContent() {
		ByteCursor3 byteCk = getEncoded();
		return byteCk.bytes;
	}
	
    /**
     * 
     * @return
     * @throws SshException
     */
	public ByteCursor3 getEncoded() throws SshException {
        DerEncoder thisDer = new DerEncoder();
        encodeTo(thisDer);
        ByteCursor3 by = thisDer.buildEncoded();
        return by;
	}

    /**
     * checkTagMatch
     * Throws an error on type mismatch
     */
	protected void checkTagMatch() throws SshException {
            // Bit 0x20 (constructed) is ignored, so 0x30 and 0x10 count as the same type.
            if ((tag&~0x20) != (expectedTag&~0x20)) {
                throw new SshException(222,
                   "ASN type mismatch. Expected: "+expectedTag+" Found: "+tag);
            }
    }
    
    /**
     * Accepts whatever tag was last read as the expected one.
     */
    public void syncTag() {
        expectedTag = tag;
    }    
    
    /**
     * 
     * @param buffer
     * @param offset
     * @return
     */
    public int skipEndOfContents(byte[] buffer, int offset)
    {
        // Read extra zero bytes if indefinite length
        if (indefinite)
        {
            // Indefinite content must end with the pair 00 00. With fewer than two bytes left,
            // nothing more is consumed.
            if (offset+1 >= buffer.length)
                return offset;

            if (unsignedAt(buffer,offset)!=0x00 ||
                unsignedAt(buffer,offset+1)!=0x00)
            {
                throw new SshException(446,"Error decoding.");
            }
            offset+=2;
        }
        complete=true;
        return offset;
    }

    public boolean isPresent() { return isReady(); }

    public void setPresent(boolean present) { setReady(present); }

    public void setTag(int tag) { setExpectedTag(tag); }

    public void setContextTag(int tag) { setExpectedTag(tag); }

    public int decode(byte[] in, int offset) throws SshException { return decodeStep(in, offset); }

    public int decodeFrom(byte[] in, int offset) throws SshException { return decodeStep(in, offset); }

    public int decodeNext(byte[] in, int offset) throws SshException { return decodeStep(in, offset); }

    public int parse(byte[] in, int offset) throws SshException { return decodeStep(in, offset); }

    public int read(byte[] in, int offset) throws SshException { return decodeStep(in, offset); }

    public int readNext(byte[] in, int offset) throws SshException { return decodeStep(in, offset); }

    public int readAt(byte[] in, int offset) throws SshException { return decodeStep(in, offset); }

    protected int finishDecode(byte[] buffer, int offset) { return skipEndOfContents(buffer, offset); }

    protected int finishDecoding(byte[] buffer, int offset) { return skipEndOfContents(buffer, offset); }

    /**
     * The tag byte at offset, read without consuming it.
     */
    protected int readTag(byte[] buffer, int offset) { return unsignedAt(buffer, offset); }

    protected int peekTag(byte[] buffer, int offset) { return unsignedAt(buffer, offset); }
}
