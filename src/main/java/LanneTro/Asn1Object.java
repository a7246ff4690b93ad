package LanneTro;

/**
 * A BER encoded ASN.1 object.
 * 
 */
class Asn1Object
{
	/** The ASN.1 object is not the expected type. */
	public static final int ERR_TYPE_MISMATCH = 222;

	/** The expected ASN.1 tag. */
	int tag = 5;

	/** The ASN.1 object data. */
	byte[] content = new byte[0];
	
	/** Indicates whether we check the tag when decoding. */
	boolean checkTag = true;
	
	/** Indicates whether empty content is allowed. */
	boolean allowEmpty = true;
	
	/** Number of bytes in the header. */
	int headerLength = 0;
	
	/** The tag that was read. */
	int decodedTag = 0;
	
	/** The length of the content. */
	int length = 0;
	
	/** Indicates whether the content is indefinite length. */
	boolean indefinite = false;
	
	/** Have we read the header of this object? */
	boolean headerRead = false;
	
	/**
	 * Indicates whether this section is complete.
	 */
	boolean complete = false;

	/** Indicates whether encodeTo() writes a definite length; otherwise tag, 0x80, content, 0x0000. */
	boolean definiteLength = true;
	
	
	/**
	 * Sets the expected tag of this object.
	 * 
	 * @param expectedTag The tag expected when reading and used when writing.
	 */
	public void setExpectedTag(int expectedTag)
		{
		// Used both to check the tag read and as the tag written by encodeTo().
		this.tag = expectedTag;
		}
	
	
	/**
	 * Sets a value indicating whether we check the tag we are reading
	 * against the expected tag, throwing an exception if the
	 * tag does not match.
	 * 
	 * @param checkTag True if the tag shall be checked.
	 */
	public void setCheckTag(boolean checkTag) { this.checkTag = checkTag; }
	
	
	/**
	 * Sets a value indicating whether this object allows for empty data.
	 * 
	 * @param allowEmpty A value indicating whether empty content is supported.
	 */
	public void setAllowEmpty(boolean allowEmpty) { this.allowEmpty = allowEmpty; }
	
	
	/**
	 * Indicates whether this object allows for empty content.
	 * @return True if empty content is supported; otherwise false.
	 */
	public boolean isAllowEmpty() { return allowEmpty; }

	
    /**
     * Writes the content of this object with the expected tag to the buffer.
     * 
     *  @param buff The buffer to write to.
     *  
     *  @throws ServiceException Some error occurred.
     */
    public void encodeTo(FieldWriter buff) throws ServiceException
        {
        if( !definiteLength )
            {
            FieldWriter inner = new FieldWriter();
            inner.writeRaw(this.content);
            inner.setTagByte(this.tag);
            inner.setDefiniteLength(false);
            buff.appendBlock(inner.buildEncoding());
            return;
            }
        buff.writeTaggedBytes(this.content, this.tag);
        }

    public void setDefiniteLength(boolean definiteLength) { this.definiteLength = definiteLength; }

    public void encode(FieldWriter buff) throws ServiceException { encodeTo(buff); }

    public void writeTo(FieldWriter buff) throws ServiceException { encodeTo(buff); }

    public void setTag(int tag) { setExpectedTag(tag); }

	
	/**
	 * Decodes this object from the start of the data.
	 * 
	 *  @param data The data to read from.
     *  
     *  @throws ServiceException Some error occurred or the object is incomplete.
	 */
	public void decodeAll(byte[] data) throws ServiceException
		{
		// A single call, so the data must hold the whole object; partial input ends in an
		// exception.
		this.readNext(data, 0);
		if( !complete )
			throw new ServiceException(447, "No more data.");
		}
	
	
	/**
	 * Reads the content of this object once the header has been read.
	 *  
	 * @param data The data to read from.
     *  @param offset The offset of the data to start reading.
     *  
	 * @return The offset after this section.
	 */
	protected int readContent(byte[] data, int offset)
		{
		if( this.indefinite )
			throw new ServiceException(702, "Not implemented.");	
		// Too little data returns the same offset without error; the caller calls again with more.
		if( !headerRead || offset + length > data.length )
			return offset;
		this.content = StringUtil4.subArray(
				data, offset, 
		            length);
			
		// Move forward the offset.
    	offset += length;
    	complete = true;
    	return skipEndOfContents(data, offset);
		}
	
	
	/**
	 * Reads the header, then the content of this object. Generally an ASN1
	 * section with data would look like:
	 * 
	 * Tag + Length + Content bytes.
	 * or indefinite: Tag + 0x80 + Content bytes + 0x0000
	 * 
	 * @param data The data to read from.
     * @param offset The offset of the data to start reading.
     * 
     * @return The offset to proceed.
     * 
     * @throws ServiceException Some error occurred.
	 */
	public int readNext(byte[] data, int offset) throws ServiceException
		{
		// Repeated calls after completion consume nothing.
		if( complete ) return offset;
		
		if( !headerRead )
			{
			offset = readHeader(data, offset);
			
			// The header is incomplete; more data is needed.
			if( !headerRead ) return offset;	
				
			// Validate the tag is correct.
			if( this.checkTag ) checkTag();
			
			// If data has no length we simply skip it.
			if( !indefinite && length == 0 )
				{
				content = new byte[0];
				complete = true;
				onComplete();
				return offset;
				}
			}
		
		int next = readContent(data, offset);
		if( complete ) onComplete();
		return next;
		}
	
	
	/**
	 * Called when the object is complete.
	 */
	protected void onComplete()	{	}
	
	
	/**
	 * A helper method to read the tag and the object length.
	 * See ISO/IEC 8825-1 for information on the encoding rules.
	 *  
	 * @param data The data to read from.
     * @param offset The offset of the data to start reading.
     *  
	 * @return The offset of the data after the header.
	 */
	public int readHeader(byte[] data, int offset)
		{
		// At least the tag and length bytes are needed; otherwise nothing is consumed.
		if( data.length - offset < 2 ) return offset;

		// The tag.
		decodedTag = unsignedByte(data, offset++);
		int headerLen = 1;
			
		// Tag numbers of 31 and above would need more tag bytes, which are rejected.
		if( (decodedTag & 0x1f) == 31 )
			{
			// The high tag number form is not supported.
			throw new ServiceException(305,
													"Unsupported version.");
			}		

		// The length byte.
		int len = unsignedByte(data, offset++);
		headerLen++;
			
		// A zero tag with a zero length, ignoring the constructed bit, is an end-of-contents
		// marker.
		complete = (decodedTag&~0x20) == 0 
			&& (len&~0x20) == 0;

		// An end-of-contents marker has no content.
		if( complete ) return offset;
			
		// Long form or indefinite length encoding.
		if( (len&0x80) > 0 )
			{
			byte lengthSize = (byte)(len&~0x80);
			indefinite = (lengthSize == 0);
					
			// If indefinite then we don't know the length.
			if( indefinite )
				{
				headerRead = true;
				return offset;
				}
					
			// More than 4 length bytes would overflow the int length.
			if( lengthSize > 4 )
				throw new ServiceException(446, "Error decoding.");
				
			// Find out how to convert the length by reading length bytes.
			length = 0;

			// If the length bytes are incomplete we return to before the
			// header, since we will not have enough data to read the length.
			// The caller code will need to get more data, and will call this
			// method again.
			if( offset + lengthSize > data.length ) return offset - 2;
	
			for(int n = 0; n < lengthSize; n++)
				{
				// Big-endian: the bytes 0x01 0x00 give 256.
				length = (length << 8) 
					| unsignedByte(data, offset++);
				headerLen++;
				}
			if( length < 0 )
				throw new ServiceException(446, "Error decoding.");
			}
	    	
		else
			{
			length = len;
			}
        	
		headerRead = true;
        headerLength = headerLen;
       	return offset;
		}
	
	
	/**
	 * Fetches an unsigned byte at the given offset.
	 * 
	 * @param data The data blob.
	 * @param offset The offset of the data to fetch.
	 * 
	 * @return The unsigned byte found as an int.
	 */
	protected int unsignedByte(byte[] data, int offset)
	    {
	    return data[offset] & 0xff;
	    }

	protected int peekTag(byte[] data, int offset) { return unsignedByte(data, offset); }

	
	/**
	 * Gets the encoding of this object as bytes.
	 * 
	 * @return The encoded bytes.
	 */
	public byte[] getBytes()
		{
		return this.encode().data;
		}
	
	
	/**
	 * Gets the encoding.
	 * @return The encoding of this object.
	 */
	public ByteCursor encode() throws ServiceException
		{
		FieldWriter output = new FieldWriter();
		this.encodeTo(output);
		return output.buildEncoding();
		}
	

	/**
	 * Checks the tag read against the expected tag.
	 * 
	 * @throws ServiceException The tags don't match.
	 */
	protected void checkTag() throws ServiceException
		{
		// The constructed bit is ignored, so a primitive and a constructed form of one tag both
		// match.
		if( (decodedTag&~0x20) != (tag&~0x20) )
			{
			throw new ServiceException(ERR_TYPE_MISMATCH,
				"ASN type mismatch. Expected: " + tag + " Found: " + decodedTag);
			}		
		}
	
	
	/**
	 * Sets the expected tag to the tag that was read.
	 */
	public void adoptTag() { this.tag = this.decodedTag; }


	/**
	 * Skips ((0x00,0x00)) if indefinite.
	 *  
	 * @param data The data to read from.
     * @param offset The offset of the data to start reading.
     *  
	 * @return The offset after this section.
	 */
	public int skipEndOfContents(byte[] data, int offset)
		{
		if( this.indefinite )
			{
			// Without both marker bytes, the offset is returned unchanged and the object stays
			// incomplete.
			if( offset + 1 >= data.length ) return offset;
			// The result is in 0 to 255, so it is compared against the byte value 0.
			if( unsignedByte(data, offset) != (byte)0x00) throw new ServiceException(446, "Error decoding.");
			if( unsignedByte(data, offset + 1) != (byte)0x00) throw new ServiceException(446, "Error decoding.");
			offset += 2;
			}
				
		// Also set when the content was definite, so this call always completes the object once
		// reached.
		complete = true;
		return offset;
		}

	public int decode(byte[] data, int offset) throws ServiceException { return readNext(data, offset); }

	public int decodeFrom(byte[] data, int offset) throws ServiceException { return readNext(data, offset); }

	public int parse(byte[] data, int offset) throws ServiceException { return readNext(data, offset); }

	public int finishDecode(byte[] data, int offset) { return skipEndOfContents(data, offset); }

	public boolean isPresent() { return isAllowEmpty(); }

	public void setPresent(boolean present) { setAllowEmpty(present); }

	public boolean isEnabled() { return isAllowEmpty(); }

	public void setEnabled(boolean enabled) { setAllowEmpty(enabled); }
}
