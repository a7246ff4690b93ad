package LanneTro;

/**
 * Class represents the core implementation of a growable byte array suitable for binary encoded packet data.
 *
 */
public class PacketBuffer2 {

    /**
     * Backing byte array.
     */
    protected byte[] buffer = BaseOptions.EMPTY_BYTES;

    /**
     * Number of bytes in buffer.
     */
    protected int length = 0;

    /**
     * Used for reading and writing numeric values.
     */
    protected ByteOrderAccessor encoder = null;

    /**
     * Read/write position.
     */
    protected int position = 0;

    PacketBuffer2() {
	this.encoder = createEncoder();
    }

    PacketBuffer2(byte[] array, int offset, int count) {
	this();
	this.setBuffer(array, offset, count);
    }

    PacketBuffer2(byte[] array) {
	this(array, 0, array.length);
    }

    /**
     * Creates the number encoder for this buffer.
     * <p>Subclasses can override this method to return an alternate encoder. */
    protected ByteOrderAccessor createEncoder() {
	return new LongBytesAccessor();
    }

    /**
     * Set the current buffer.
     *
     * @param newBuffer   New buffer array.
     *
     */
    public void setBuffer(byte[] newBuffer) {
	this.buffer = newBuffer;
	this.length = newBuffer.length;
    }

    /**
     * Sets the current buffer to a range of the given array, copying it unless the range is the whole array.
     *
     * @param array source array
     * @param offset start position of the range
     * @param count length of the range
     *
     */
    public void setBuffer(byte[] array, int offset, int count) {
	// When the range is the whole array, the array itself is kept and shared with the caller. Any
	// other range is copied.
	if ((offset == 0) && (count == array.length)) {
	    this.setBuffer(array);
	}
	else {
	    this.setBuffer(ByteUtils.copyRange(array, offset, count));
	}
    }

    
    /**
     * Return the data length.
     *
     * @return    Number of bytes in the buffer.
     *
     */
    public int getLength() {
	return this.length;
    }
    

    /**
     * Reset buffer.
     */
    public void reset() {
	buffer = BaseOptions.EMPTY_BYTES;
	length = position = 0;
    }

    /**
     * Returns the buffer data, as the backing array itself when it is fully used, otherwise as a copy.
     *
     * @return	byte-array containing current buffer values.
     */
    public byte[] toByteArray() {
	// When the backing array is exactly full, it is returned itself, so later changes to the
	// caller's array or to this buffer show through in the other.
	if (length == buffer.length) {
	    return buffer;
	}
	else {
	    return ByteUtils.copyRange(buffer, 0, length);
	}
    }

    /**
     * Increases the size of the buffer if necessary to allocate space.
     *
     * @param bytesRequired		the number of free bytes required at the end of the buffer.
     */
    protected void ensureCapacity (int bytesRequired) {
	// Enlarge buffer to accommodate the requested size if necessary.
	int extra = position + bytesRequired - buffer.length;

	// Grows only to the exact size needed, with no spare room, and copies only the bytes before
	// position.
	if (extra > 0) {
	    byte[] newBuffer = new byte[buffer.length + extra];
	    System.arraycopy(buffer, 0, newBuffer, 0, position);

	    buffer = newBuffer;
	}
    }

    /**
     * Write bytes into the buffer.
     *
     * @param    values      Byte array to append to this object.
     */
    public void writeBytes(byte[] values) {
	this.writeBytes( values, 0, values.length );
    }

    /**
     * Write bytes into the buffer.
     *
     * @param    values	Byte array to append to this object.
     * @param    offset	Offset of values array which to copy.
     * @param    length	Length of values array which to copy.
     *
     */
    public void writeBytes( byte[] values, int offset, int length ) {
	this.ensureCapacity( length );
	System.arraycopy( values, offset, buffer, position, length );
	position += length;
	// length grows only where the write passes the old end, so bytes written over are not
	// counted again.
	this.length = Math.max(this.length, position);
    }
   
     /**
     * Writes a string followed by a zero byte; the string is cut at its first zero byte.
     *
     * @param     input		string to be written.
     */
    public void writeCString( String input ) {
	// For example, "ab\0c" is written as the bytes a, b, 0; every string gets a 0 appended.
	byte[] values = ByteUtils.encodeString( input );
	int i;
	for (i = 0; i < values.length; i++) {
	    if (values[i] == 0) {
		break;
	    }
	}
	
	this.writeBytes(values, 0, i);
	this.writeByte(0);
    }

     /**
     * Write byte into the buffer.
     *
     * @param     b		Byte to append to this object.
     */
    public void writeByte (int b) {
	this.writeByte (( byte )b);
    }

    /**
     * Write byte into the buffer.
     *
     * @param     b		Byte to append to this object.
     */
    public void writeByte (byte b) {
	this.ensureCapacity(1);
	buffer[position++] = b;
	length = Math.max(length, position);
    }

    /**
     * Write 32-bit integer to the buffer.
     */
    public void writeInt (int value) {
	this.writeNumber(value, 4);
    }

    
    /** 
    * Write number with n-count of bytes into the buffer.
    *
    * @param value		numeric value to write
    * @param bytes		number of bytes in output
    */
    private void writeNumber (long value, int bytes) {
	this.ensureCapacity(bytes);
	
	this.encoder.putLong (value, buffer, position, bytes);
	
	position += bytes;
	length = Math.max(length, position);
    }
    
    /** Write string with a 32-bit prefix indicating its length in bytes. 
    *
    * @param value  string to write.
    */
    public void writeString (String value) {
	this.writeBlob( ByteUtils.encodeString( value ) );
    }
    
    /** Write data blob with a 32-bit prefix indicating the length. 
    *
    * @param input  data to write.
    */
    public void writeBlob (byte[] input) {
	this.writeBlob( input, 0, input.length );
    }
   
    /** Write data blob with a 32-bit prefix indicating the length. 
    *
    * @param input  data to write.
    * @param offset  start position in the data.
    * @param length  number of bytes to write.
    */
    public void writeBlob (byte[] input, int offset, int length) {
	// Reserves room for the 4-byte length prefix and the data together, so there is one resize at
	// most.
	this.ensureCapacity(length + 4 );

	this.writeInt(length);
	this.writeBytes( input, offset, length );

    }

    /**
     * Checks that the buffer has the required amount of space available for reading.
     *
     * @param	bytesRequired		Number of free bytes required in the buffer.
     *
     * @exception	if the buffer does not contain the requested number of bytes.
     */
    protected void checkAvailable (int bytesRequired) {
	if( bytesRequired < 0 || bytesRequired > length - position ){
	    throw new PgpException( 0, "Packet too short." );
	}
    }
    
    
    /**
     * Read bytes from the buffer into the given array.
     *
     * @param buffer   Buffer to read bytes into.
     * @param offset   Offset into buffer to begin storing bytes.
     * @param length   Max number of bytes to read.
     *
     * @return	Number of bytes read.
     */
    public int readInto (byte[] buffer, int offset, int length) {
	// Copies fewer bytes than asked for when fewer remain, and returns the count actually copied.
	length = Math.min( this.length - position, length );
	System.arraycopy( this.buffer, position, buffer, offset, length );
	position += length;
	
	return length;
    }

    /**
     * Reads bytes at the current position.
     *
     * @param    length      Number of bytes to read.
     *
     * @return	an array containing the bytes read. 
     */
    public byte[] readBytes (int length) {
	this.checkAvailable( length );
	byte[] bytes = new byte[length];
	this.readInto( bytes, 0, bytes.length );
	
	return bytes;
    }
    
    /**
     * Reads a string at the current position delimited by the zero byte.
     *
     * @return	string read from the data buffer. 
     */
    public String readCString () {
	int end;
	for (end = position; end < this.length; end++) {
	    if (this.buffer[end] == 0) {
		break;
	    }
	}

	// A missing terminator before the end of the data throws.
	if (end >= this.length) {
	    throw new PgpException(0, "Could not find null terminator for string." );
	}

	String result = ByteUtils.decodeString( this.buffer, position, end - position );
	// Moves past the zero terminator.
	position = end + 1;
	
	return result;
    }

    /**
     * Reads a number at the current position.
     *
     * @return	numeric value read from the data buffer. 
     */
    public long readNumber (int bytes) {
	this.checkAvailable( bytes );
	
        long value = this.encoder.getLong( this.buffer, this.position, bytes);
        this.position += bytes;
	
	return value;
    }

    /**
     * Reads a 32-bit number at the current position.
     *
     * @return	numeric value read from the data buffer. 
     */
    public int readInt () {
	return (int)readNumber( 4 );
    }
    
    /**
     * Reads a string delimited by the 32-bit length.
     *
     * @return	string read from the data buffer. 
     */
    public  String readString ()  {
	return ByteUtils.bytesToString( this.readBlob() );
    }
    
    /**
     * Reads a data array delimited by the 32-bit length.
     *
     * @return	data blob read from the data buffer. 
     */
    public  byte[] readBlob ()  {
	// A negative or oversized length prefix fails in readBytes before any bytes are taken.
	return this.readBytes( this.readInt() );
    }
    
    /**
     * Reads data bits delimited by the 32-bit bit count.
     *
     * @return	data blob read from the data buffer. 
     */
    public byte[] readBits() {
        // The prefix is a bit count, rounded up to whole bytes. For example, 9 bits gives (9+7)/8
        // = 2 bytes.
        return this.readBytes( (this.readInt( )+7)/8 );
    }
    
}
