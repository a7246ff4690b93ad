package GardeZa;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Abstract stream writer.
 * Handles the conversions between all IO primitives.
 * Real writers only implement the raw write and the abstract accessors.
 */
public abstract class ByteStreamWriter implements DataWriter
{
	/**
	 * Initializes the writer.
	 */
	protected ByteStreamWriter()
	{
	}
	
	public abstract void write(byte[] buffer, int offset, int count) throws IOException;
	public abstract int getPosition() throws IOException;
	public abstract byte[] toByteArray() throws IOException;
	public abstract void flush() throws IOException;
	 
	/**
	 * Writes the low byte first into array[offset..offset+3]; the caller must leave four bytes of
	 * room. For 0x01020304 the bytes are 04 03 02 01.
	 */
	public static void putIntLE(byte[] array, int offset, int i) throws IOException {
		array[0 + offset] = (byte) (0xFF & i);
		array[1 + offset] = (byte) (0xFF & (i >>> 8));
		array[2 + offset] = (byte) (0xFF & (i >>> 16));
		array[3 + offset] = (byte) (0xFF & (i >>> 24));
	}
	
	/**
	 * Same little-endian layout as putIntLE, across eight bytes.
	 */
	public static void putLongLE(byte[] array, int offset, long i) throws IOException {
		array[0 + offset] = (byte) (0xFF & i);
		array[1 + offset] = (byte) (0xFF & (i >>> 8));
		array[2 + offset] = (byte) (0xFF & (i >>> 16));
		array[3 + offset] = (byte) (0xFF & (i >>> 24));
		array[4 + offset] = (byte) (0xFF & (i >>> 32));
		array[5 + offset] = (byte) (0xFF & (i >>> 40));
		array[6 + offset] = (byte) (0xFF & (i >>> 48));
		array[7 + offset] = (byte) (0xFF & (i >>> 56));
	}
	
	@Override
	public void writeByte(int i) throws IOException {
		byte[] b = new byte[1];
		b[0] = (byte) (0xFF & i);
		writeBytes(b);
	}
	
	/**
	 * Big-endian: the high byte goes first. Only the low 16 bits are written; 0x12345 becomes 23
	 * 45.
	 */
	@Override
	public void writeShort(int i) throws IOException {
		byte[] b = new byte[2];
		b[0] = (byte) (0xFF & (i >>> 8));
		b[1] = (byte) (0xFF & i);
		writeBytes(b);
	}
	
	@Override
	public void writeMedium(int i) throws IOException {
		byte[] b = new byte[3];
		b[0] = (byte) (0xFF & (i >>> 16));
		b[1] = (byte) (0xFF & (i >>> 8));
		b[2] = (byte) (0xFF & i);
		writeBytes(b);
	}
	
	@Override
	public void writeInt(int i) throws IOException {
		byte[] b = new byte[4];
		b[0] = (byte) (0xFF & (i >>> 24));
		b[1] = (byte) (0xFF & (i >>> 16));
		b[2] = (byte) (0xFF & (i >>> 8));
		b[3] = (byte) (0xFF & i);
		writeBytes(b);
	}
	
	@Override
	public void writeLong(long i) throws IOException {
		byte[] b = new byte[8];
		b[0] = (byte) (0xFF & (i >>> 56));
		b[1] = (byte) (0xFF & (i >>> 48));
		b[2] = (byte) (0xFF & (i >>> 40));
		b[3] = (byte) (0xFF & (i >>> 32));
		b[4] = (byte) (0xFF & (i >>> 24));
		b[5] = (byte) (0xFF & (i >>> 16));
		b[6] = (byte) (0xFF & (i >>> 8));
		b[7] = (byte) (0xFF & i);
		writeBytes(b);
	}
	
	/**
	 * Little-endian: the low byte goes first, so 0x1234 becomes 34 12.
	 */
	@Override
	public void writeShortLE(int i) throws IOException {
		byte[] b = new byte[2];
		b[0] = (byte) (0xFF & i);
		b[1] = (byte) (0xFF & (i >>> 8));
		writeBytes(b);
	}	
	
	@Override
	public void writeMediumLE(int i) throws IOException {
		byte[] b = new byte[3];
		b[0] = (byte) (0xFF & i);
		b[1] = (byte) (0xFF & (i >>> 8));
		b[2] = (byte) (0xFF & (i >>> 16));
		writeBytes(b);
	}
	
	@Override
	public void writeIntLE(int i) throws IOException {
		byte[] b = new byte[4];
		b[0] = (byte) (0xFF & i);
		b[1] = (byte) (0xFF & (i >>> 8));
		b[2] = (byte) (0xFF & (i >>> 16));
		b[3] = (byte) (0xFF & (i >>> 24));
		writeBytes(b);
	}
	
	@Override
	public void writeLongLE(long i) throws IOException {
		byte[] b = new byte[8];
		b[0] = (byte) (0xFF & i);
		b[1] = (byte) (0xFF & (i >>> 8));
		b[2] = (byte) (0xFF & (i >>> 16));
		b[3] = (byte) (0xFF & (i >>> 24));
		b[4] = (byte) (0xFF & (i >>> 32));
		b[5] = (byte) (0xFF & (i >>> 40));
		b[6] = (byte) (0xFF & (i >>> 48));
		b[7] = (byte) (0xFF & (i >>> 56));
		writeBytes(b);
	}
	
	/**
	 * Writes array of bytes
	 * 
	 * @param value Bytes array to write.
	 * @throws IOException
	 */
	@Override
	public void writeBytes(final byte[] value) throws IOException {
		// Every typed write ends here, so a subclass only has to provide the raw write. A null
		// array throws NullPointerException.
		write(value, 0, value.length);
	}
	
	/**
	 * Writes string
	 * 
	 * @param value String to write.
	 * @throws IOException
	 */
	@Override
	public void writeString(String value, Charset charset) throws IOException {
		// A null string encodes to null, and writeBytes then throws NullPointerException.
		writeBytes(encodeString(value, charset));
	}
	
	/**
	 * Writes float in big-endian order
	 * 
	 * @param value Float to write.
	 * @throws IOException
	 */
	@Override
	public void writeFloat(float value) throws IOException {
		writeBytes(toFloatBytes(value));
	}
	
	/**
	 * Writes float in little-endian order.
	 * 
	 * @param value Float to write.
	 * @throws IOException
	 */
	@Override
	public void writeFloatLE(float value) throws IOException {
		// The little-endian form is the big-endian IEEE 754 bytes reversed.
		writeBytes(reverseBytes(toFloatBytes(value)));
	}
	
	/**
	 * Writes double in big-endian order
	 * 
	 * @param value Double to write.
	 * @throws IOException
	 */
	@Override
	public void writeDouble(double value) throws IOException {
		writeBytes(toDoubleBytes(value));
	}
	
	/**
	 * Writes double in little-endian order.
	 * 
	 * @param value Double to write.
	 * @throws IOException
	 */
	@Override
	public void writeDoubleLE(double value) throws IOException {
		writeBytes(reverseBytes(toDoubleBytes(value)));
	}
	
	/**
	 * Converts float value into four bytes in big-endian order
	 * 
	 * @param value Float to convert.
	 * @return Four bytes representing float value.
	 * @throws IOException
	 */
	public static byte[] toFloatBytes(final float value) throws IOException {
		return ByteBuffer.allocate(Float.SIZE / 8).putFloat(value).array();
	}
	
	/**
	 * Converts double value into eight bytes in big-endian order.
	 * 
	 * @param value Double to convert.
	 * @return Eight bytes representing double value.
	 * @throws IOException
	 */
	public static byte[] toDoubleBytes(final double value) throws IOException {
		return ByteBuffer.allocate(Double.SIZE / 8).putDouble(value).array();
	}
	
	/**
	 * Encode string into array of bytes according to charset.
	 * 
	 * @param value String to encode.
	 * @param charset Charset to encode with.
	 * @return Array of bytes encoded string, or null for a null string.
	 * @throws IOException
	 */
	public static byte[] encodeString(final String value, final Charset charset) throws IOException {
		// A null string gives null rather than an empty array.
		if(value == null) {
			return null;
		}
		try {
			// Encoding by charset name can throw a checked exception; any failure is rethrown as
			// IOException.
			return value.getBytes(charset.name());
		} catch (Exception ex) {
			throw new IOException(ErrorText.describe(ex));
		}
	}
	
	/**
	 * Causes this stream to fail.
	 * 
	 * @param ex Exception occurred.
	 * @throws IOException
	 */
	protected void fail(final Exception ex) throws IOException {
		// Always throws; with a null cause a fixed message is used.
		if(ex != null) {
			throw new IOException(ex.getMessage());
		} else {
			throw new IOException("Cannot write bytes to the stream.");
		}
	}
	
	/**
	 * Returns a new reversed array and leaves the input untouched, so {1,2,3} gives {3,2,1}.
	 */
	public static byte[] reverseBytes(byte[] bytes) throws IOException {
		byte[] result = new byte[bytes.length];
		int j = bytes.length - 1;
		for(byte b : bytes) {
			result[j--] = b;
		}
		return result;
	}
}
