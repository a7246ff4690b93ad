package LanneTro;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Extends this base class to implement an IO-bound stream writer.
 * This base implementation is slow at best, because it allocates a new array for every call.
 * Note: Unless a method says otherwise, the base class uses "Big-Endian" byte order.
 */
public abstract class AbstractDataWriter implements BinaryDataWriter
{
	/**
	 * Default constructor for the base class.
	 */
	protected AbstractDataWriter()
	{
	}

	/**
     * Writes a range of the specified byte array to the output stream.
     *
     * @param byteBuffer   Array of type 'byte' with the payload.
     * @param startIndex   Start index of the payload in <CODE>byteBuffer</CODE>.
     * @param count        Number of bytes to copy from <CODE>byteBuffer</CODE>.
     * @throws IOException on error.
     */
    public abstract void writeBytes( byte[] byteBuffer, int startIndex, int count ) throws IOException;
    
    /**
     * Returns the number of bytes written so far.
     *
     * @return             Number of bytes written.
     * @throws IOException on error.
     */
    public abstract int bytesWritten( ) throws IOException;
    
    /**
     * Returns a byte array with the contents of the stream-writer.
     *
     * @return             Array of type 'byte' with the bytes written to the stream.
     * @throws IOException on error.
     */
    public abstract byte[] toByteArray( ) throws IOException;
    
    /**
     * Implementations should flush a buffered stream when this method is called.
     * 
     * @throws IOException on error.
     */
    public abstract void flush( ) throws IOException;
    
    /**
     * Stores a 32-bit 'int' value in a byte array, using little-endian byte order.
     *
     * @param  buffer      Buffer for the result data.
     * @param  index       Offset of the byte where data must be written. 
     * @param  value	   'int' value to split into bytes and store.
     *            
     * @throws IOException if an I/O error occurs.
     */
	public static void putIntLE(byte buffer[], int index, int value) throws IOException
	{
		// Byte 0 gets the lowest 8 bits, so 0x12345678 is stored as 78 56 34 12; the caller must
		// leave room for index..index+3 or an ArrayIndexOutOfBoundsException is thrown.
		buffer[index + 0] = (byte)(value & 0xFF);
		buffer[index + 1] = (byte)((value >>> 8) & 0xFF);
		buffer[index + 2] = (byte)((value >>> 16) & 0xFF);
		buffer[index + 3] = (byte)((value >>> 24) & 0xFF);
	}

	/**
     * Stores a 64-bit 'long' value in a byte array, using little-endian byte order.
     *
     * @param buffer    Buffer for the result data.
     * @param index		Offset of the byte where data must be written.
     * @param value	    A 64-bit 'long' value.
     * 
     * @throws IOException if an I/O error occurs.
     */
	public static void putLongLE(byte buffer[], int index, long value) throws IOException
	{
		// Eight bytes from index on, lowest first; the unsigned shift keeps sign bits out of the
		// upper bytes, and the 0xFF mask drops them anyway.
		buffer[index + 0] = (byte)(value & 0xFF);
		buffer[index + 1] = (byte)((value >>> 8) & 0xFF);
		buffer[index + 2] = (byte)((value >>> 16) & 0xFF);
		buffer[index + 3] = (byte)((value >>> 24) & 0xFF);
		buffer[index + 4] = (byte)((value >>> 32) & 0xFF);
		buffer[index + 5] = (byte)((value >>> 40) & 0xFF);
		buffer[index + 6] = (byte)((value >>> 48) & 0xFF);
		buffer[index + 7] = (byte)((value >>> 56) & 0xFF);
	}

	/**
     * Writes a byte to the output stream.
     *
     * @param  byteValue An 8-bit 'int' value.
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void writeByte( int byteValue ) throws IOException
	{
		// Only the low 8 bits are kept, so 0x1FF is written as 0xFF and -1 also as 0xFF.
		byte data[] = new byte[1];
		data[0] = (byte)(byteValue & 0xFF);
		
		write( data );
	}

	/**
     * Stores a 16-bit 'int' value in 2 bytes, using "Big-Endian" byte order.
     *
     * @param  int16Value A 16-bit 'int' value.
     * 
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void writeShort( int int16Value ) throws IOException
	{
		byte data[] = new byte[2];
		// Index 1 is filled before index 0, but the result is still big-endian: 0x1234 becomes 12
		// 34.
		data[1] = (byte)(int16Value & 0xFF);
		data[0] = (byte)((int16Value >>> 8) & 0xFF);
		
		write( data );
	}

	/**
     * Stores a 24-bit 'int' value in 3 bytes, using "Big-Endian" byte order.
     *
     * @param int24Value   An 24-bit 'int' value.
     * 
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void writeMedium( int int24Value ) throws IOException
	{
		byte data[] = new byte[3];
		// Bits above 24 are dropped silently, so 0x01ABCDEF is written as AB CD EF.
		data[2] = (byte)(int24Value & 0xFF);
		data[1] = (byte)((int24Value >>> 8) & 0xFF);
		data[0] = (byte)((int24Value >>> 16) & 0xFF);
		
		write( data );
	}

	/**
     * Stores a 32-bit 'int' value in 4 bytes, using "Big-Endian" byte order.
     *
     * @param  int32Value  A 32-bit 'int' value.
     * 
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void writeInt( int int32Value ) throws IOException
	{
		byte data[] = new byte[4];
		// Most significant byte at index 0, so 0x12345678 becomes 12 34 56 78.
		data[3] = (byte)(int32Value & 0xFF);
		data[2] = (byte)((int32Value >>> 8) & 0xFF);
		data[1] = (byte)((int32Value >>> 16) & 0xFF);
		data[0] = (byte)((int32Value >>> 24) & 0xFF);
		
		write( data );
	}

	/**
     * Stores a 64-bit 'long' value in 8 bytes, using "Big-Endian" byte order.
     *
     * @param  int64Value  A 64-bit 'long' value.
     * 
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void writeLong( long int64Value ) throws IOException
	{
		byte data[] = new byte[8];
		// Same layout as writeInt over 8 bytes; every value is written as one write() call, so
		// writeBytes sees the whole number at once.
		data[7] = (byte)(int64Value & 0xFF);
		data[6] = (byte)((int64Value >>> 8) & 0xFF);
		data[5] = (byte)((int64Value >>> 16) & 0xFF);
		data[4] = (byte)((int64Value >>> 24) & 0xFF);
		data[3] = (byte)((int64Value >>> 32) & 0xFF);
		data[2] = (byte)((int64Value >>> 40) & 0xFF);
		data[1] = (byte)((int64Value >>> 48) & 0xFF);
		data[0] = (byte)((int64Value >>> 56) & 0xFF);
		
		write( data );
	}
	
	/**
     * Stores a 16-bit 'int' value in 2 bytes, using "Little-Endian" byte order.
     *
     * @param  int16Value  A 16-bit 'int' value.
     * 
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void writeShortLE( int int16Value ) throws IOException
	{
		byte data[] = new byte[2];
		// Mirror of writeShort: 0x1234 becomes 34 12.
		data[0] = (byte)(int16Value & 0xFF);
		data[1] = (byte)((int16Value >>> 8) & 0xFF);
		
		write( data );
	}

	/**
     * Stores a 24-bit 'int' value in 3 bytes, using "Little-Endian" byte order.
     *
     * @param  int24Value  An 24-bit 'int' value.
     * 
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void writeMediumLE( int int24Value ) throws IOException
	{
		byte data[] = new byte[3];
		// Bits above 24 are dropped here too; 0x01ABCDEF becomes EF CD AB.
		data[0] = (byte)(int24Value & 0xFF);
		data[1] = (byte)((int24Value >>> 8) & 0xFF);
		data[2] = (byte)((int24Value >>> 16) & 0xFF);
		
		write( data );
	}

	/**
     * Stores a 32-bit 'int' value in 4 bytes, using "Little-Endian" byte order.
     *
     * @param  int32Value  A 32-bit 'int' value.
     * 
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void writeIntLE( int int32Value ) throws IOException
	{
		byte data[] = new byte[4];
		// 0x12345678 becomes 78 56 34 12, the same layout that putIntLE produces.
		data[0] = (byte)(int32Value & 0xFF);
		data[1] = (byte)((int32Value >>> 8) & 0xFF);
		data[2] = (byte)((int32Value >>> 16) & 0xFF);
		data[3] = (byte)((int32Value >>> 24) & 0xFF);
		
		write( data );
	}

	/**
     * Stores a 64-bit 'long' value in 8 bytes, using "Little-Endian" byte order.
     *
     * @param  int64Value  A 64-bit 'long' value.
     * 
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void writeLongLE( long int64Value ) throws IOException
	{
		byte data[] = new byte[8];
		// Lowest byte first; -1L gives eight 0xFF bytes in either byte order.
		data[0] = (byte)(int64Value & 0xFF);
		data[1] = (byte)((int64Value >>> 8) & 0xFF);
		data[2] = (byte)((int64Value >>> 16) & 0xFF);
		data[3] = (byte)((int64Value >>> 24) & 0xFF);
		data[4] = (byte)((int64Value >>> 32) & 0xFF);
		data[5] = (byte)((int64Value >>> 40) & 0xFF);
		data[6] = (byte)((int64Value >>> 48) & 0xFF);
		data[7] = (byte)((int64Value >>> 56) & 0xFF);
		
		write( data );
	}
	
	/**
     * Writes the contents of the specified byte array to the stream, in exactly *one* invocation of writeBytes().
     *
     * @param  byteBuffer An array of type 'byte' with the payload to write.
     * 
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void write( byte byteBuffer[] ) throws IOException
	{
		// A null array throws NullPointerException here; an empty array calls writeBytes with
		// count 0.
		writeBytes( byteBuffer, 0, byteBuffer.length );
	}

	/**
     * Stores a string in a specific character encoding, via the method stringToBytes().
     *
     * @param  textValue   Text to be written.
     * @param  encoding    Character encoding of the text.
     * 
     * @throws IOException if an I/O error occurs.
     */
	@Override
	public void writeString( String textValue, Charset encoding ) throws IOException
	{
		// stringToBytes returns null for a null text, and write() then fails on byteBuffer.length.
		write( stringToBytes( textValue, encoding ) );
	}
	
    /**
     * Stores a floating point value, using big-endian byte order.
     *
     * @param  value       Floating point value to be written.
     * 
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void writeFloat( float value ) throws IOException
    {
    	write( floatToBytes( value ) );
    }

    /**
     * Stores a floating point value, using little-endian byte order.
     *
     * @param  value       Floating point value to be written.
     * 
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void writeFloatLE( float value ) throws IOException
    {
    	// ByteBuffer is big-endian by default, so reversing the 4 bytes gives the little-endian
    	// form.
    	write( reverseBytes( floatToBytes( value ) ) );
    }

    /**
     * Stores a double precision floating point value, using big-endian byte order.
     * 
     * @param  value       Double value to be written.
     * 
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void writeDouble( double value ) throws IOException
    {
    	write( doubleToBytes( value ) );
    }

    /**
     * Stores a double precision floating point value, using little-endian byte order.
     * 
     * @param  value       Double value to be written.
     * 
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void writeDoubleLE( double value ) throws IOException
    {
    	// The 8 big-endian bytes from doubleToBytes are reversed to get little-endian.
    	write( reverseBytes( doubleToBytes( value ) ) );
    }
    
    /**
     * Converts the specified float value to an array of bytes in "Big-Endian" byte order.
     * 
     * @param  value    A float value.
     * @return          Byte array in "Big-Endian" byte order.
     *
     * @throws IOException if an I/O error occurs.
     */
    public static byte[] floatToBytes( float value ) throws IOException
    {
        // A fresh ByteBuffer starts in big-endian order, which this method relies on.
        return ByteBuffer.allocate( 4 ).putFloat( value ).array();
    }

    /**
     * Converts the specified double value to an array of bytes in "Big-Endian" byte order.
     * 
     * @param  value    A double value.
     * @return          Byte array in "Big-Endian" byte order.
     *
     * @throws IOException if an I/O error occurs.
     */
    public static byte[] doubleToBytes( double value ) throws IOException
    {
        return ByteBuffer.allocate( 8 ).putDouble( value ).array();
    }

    /**
     * Converts the specified string value to an array of bytes.
     * 
     * @param  textValue    A string value, can be NULL.
     * @param  encoding     Character encoding of the string.
     * @return          The byte array with the string, or NULL if input was NULL.
     *
     * @throws IOException if an I/O error occurs.
     */
    public static byte[] stringToBytes( String textValue, Charset encoding ) throws IOException
    {
    	if( textValue == null )
    		return null;
    	
    	try
    	{
    		// Looking up the charset by name lets an unknown name fail with an exception, which is
    		// turned into an IOException below; a null encoding fails here as well.
    		return textValue.getBytes( encoding.name() );
    	}
    	catch( Exception e )
    	{
    		throw new IOException( RemotingMessages.messageOf( e ) );
    	}
    }
    
    /**
     * Throws a consistent error for a failed write, usually done at the end of a catch block.
     *
     * @param  ex           Exception that covers the error, can be NULL.
     *            
     * @throws IOException with the message of the exception, or a default message.
     */
    protected void throwWriteError( Exception ex ) throws IOException
    {
    	String errorMessage;

    	// A non-null exception whose message is null still yields an IOException with a null
    	// message; the default text is used only when ex itself is null.
    	if( ex != null )
    		errorMessage =  ex.getMessage( );
    	else
    		errorMessage = "Cannot write bytes to the stream.";
    	
    	throw new IOException( errorMessage );
    }
    
    /**
     * Reverses the order of bytes in an array.
     * 
     * @param  source	A byte array.
     * @return			Reversed byte array, with elements copied in reverse order.
     *
     * @throws IOException if an I/O error occurs.
     */
    public static byte[] reverseBytes( byte source[] ) throws IOException
    {
    	// Returns a new array and leaves source unchanged; an empty source gives an empty array.
    	byte target[] = new byte[source.length];
    	int targetIndex = source.length - 1;
    	
    	for( byte elem : source )
    		target[targetIndex --] = elem;
    	
    	return target;
    }
}
