/*
 * Keeps a growable byte array with a logical length and a cursor position. Sequential writes put
 * bytes at position, grow the array through ensureCapacity and raise length to the furthest byte
 * written. Sequential reads take bytes from position and check them against length through
 * ensureReadable. The codec that createCodec supplies encodes and decodes multi-byte numbers, both
 * for the sequential methods and for the At methods, which use absolute indexes and leave position
 * alone. Strings are written either zero-terminated or behind a 4-byte length prefix, and rewind
 * or setPosition is needed before reading back what was just written.
 */
package GardeZa;

/**
 * Byte buffer with a read and write position. Numbers are encoded by the LongAccessor that createCodec
 * returns, which subclasses can override.
 */
public class Context3
{
	protected byte[] data;
	protected int length;
	protected LongAccessor codec;
	protected int position;

	/**
	 * Every other constructor chains here, so createCodec runs once per instance and a subclass
	 * override chooses the codec before any data is set.
	 */
	Context3()
	{
		data = null;
		length = 0;
		codec = null;
		position = 0;
		data = SecurityConfig.emptyBytes;
		length = 0;
		codec = null;
		position = 0;
		codec = createCodec();
	}

	/**
	 * A subrange is stored as the array that ByteUtil.copyRange returns, while the whole array
	 * (offset 0, full length) is stored as given.
	 */
	Context3(byte[] arg_data, int arg_offset, int arg_length)
	{
		this();
		setData(arg_data, arg_offset, arg_length);
	}

	Context3(byte[] arg_data)
	{
		this(arg_data, 0, arg_data.length);
	}

	/**
	 * Allocates arg_length bytes of capacity but resets length to 0, so the buffer reads as empty
	 * and writes fill the preallocated array before ensureCapacity has to grow it.
	 */
	Context3(int arg_length)
	{
		this(new byte[arg_length]);
		length = 0;
	}

	protected LongAccessor createCodec()
	{
		return new ByteArrayAccessor2();
	}

	public void setData(byte[] arg_data)
	{
		data = arg_data;
		length = arg_data.length;
	}

	public void setData(byte[] arg_data, int arg_offset, int arg_length)
	{
		if(arg_offset == 0 && arg_length == arg_data.length)
		{
			setData(arg_data);
		}
		else
		{
			setData(ByteUtil.copyRange(arg_data, arg_offset, arg_length));
		}
	}

	public byte getByteAt(int arg_position)
	{
		return data[arg_position];
	}

	/**
	 * The At methods read or write at an absolute index through the codec without calling
	 * ensureCapacity or changing position or length, so the index and the bytes after it must
	 * already lie inside data.
	 */
	public void writeInt16At(int arg_position, long arg_value)
	{
		codec.putBytes(arg_value, data, arg_position, 2);
	}

	public int getShortAt(int arg_position)
	{
		// The cast keeps the low 16 bits as a signed short, so a decoded 0xFFFF comes back as -1.
		return (short)codec.getLong(data, arg_position, 2);
	}

	public void writeInt32At(int arg_position, long arg_value)
	{
		codec.putBytes(arg_value, data, arg_position, 4);
	}

	public void writeInt24At(int arg_position, int arg_value)
	{
		codec.putBytes(arg_value, data, arg_position, 3);
	}

	public int getInt24At(int arg_position)
	{
		return (int)codec.getLong(data, arg_position, 3);
	}

	public byte[] getBytesAt(int arg_position, int arg_count)
	{
		return ByteUtil.copyRange(data, arg_position, arg_count);
	}

	public int getLength()
	{
		return length;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int arg_value)
	{
		position = arg_value;
	}

	public void clear()
	{
		data = SecurityConfig.emptyBytes;
		length = 0;
		position = 0;
	}

	public void rewind()
	{
		position = 0;
	}

	public int remaining()
	{
		return getLength() - getPosition();
	}

	/**
	 * Returns the backing array itself when it is exactly filled, otherwise ByteUtil.copyRange of
	 * the first length bytes.
	 */
	public byte[] toArray()
	{
		if(length == data.length)
			return data;
		return ByteUtil.copyRange(data, 0, length);
	}

	public byte[] getRawData()
	{
		return data;
	}

	public byte[] tailFrom(int arg_offset)
	{
		return ByteUtil.copyRange(data, arg_offset, length - arg_offset);
	}

	/**
	 * Grows data to exactly position + arg_length bytes when that exceeds its size, copying the
	 * first position bytes; e.g. a 10-byte array at position 8 asked for 4 gives missing 2 and a
	 * 12-byte array.
	 */
	protected void ensureCapacity(int arg_length)
	{
		byte[] grown;
		int missing;
		missing = position + arg_length - data.length;
		if(missing > 0)
		{
			grown = new byte[data.length + missing];
			System.arraycopy(data, 0, grown, 0, position);
			data = grown;
		}
	}

	public void writeBytes(byte[] arg_data)
	{
		writeBytes(arg_data, 0, arg_data.length);
	}

	public void writeBytes(byte[] arg_data, int arg_offset, int arg_length)
	{
		ensureCapacity(arg_length);
		System.arraycopy(arg_data, arg_offset, data, position, arg_length);
		position += arg_length;
		// length tracks the furthest byte written, so writing after setPosition moved back does
		// not shrink it.
		length = Math.max(length, position);
	}

	/**
	 * Stops at the first zero byte in the encoded text. The terminator is always written after
	 * the text.
	 */
	public void writeCString(String arg_value)
	{
		int end;
		byte[] encoded;
		encoded = ByteUtil.encodeString(arg_value);
		end = 0;
		while(end < encoded.length && encoded[end] != 0)
			++end;
		writeBytes(encoded, 0, end);
		writeByteInt(0);
	}

	public void writeByteInt(int arg_value)
	{
		writeByte((byte)arg_value);
	}

	public void writeByte(byte arg_value)
	{
		ensureCapacity(1);
		data[position++] = arg_value;
		length = Math.max(length, position);
	}

	public void writeUInt16(int arg_value)
	{
		writeNumber(arg_value, 2);
	}

	public void writeShort(short arg_value)
	{
		writeNumber(arg_value, 2);
	}

	public void writeInt24(int arg_value)
	{
		writeNumber(arg_value, 3);
	}

	public void writeInt32(int arg_value)
	{
		writeNumber(arg_value, 4);
	}

	public void writeUInt32(long arg_value)
	{
		writeNumber(arg_value, 4);
	}

	public void writeInt64(long arg_value)
	{
		writeNumber(arg_value, 8);
	}

	/**
	 * All sequential number writers end here with their byte count; writeUInt16 and writeShort
	 * both pass 2, writeInt32 and writeUInt32 both pass 4.
	 */
	private void writeNumber(long arg_value_, int arg_length)
	{
		ensureCapacity(arg_length);
		codec.putBytes(arg_value_, data, position, arg_length);
		position += arg_length;
		length = Math.max(length, position);
	}

	public void writeString(String arg_value)
	{
		writeLengthPrefixed(ByteUtil.encodeString(arg_value));
	}

	public void writeLengthPrefixed(byte[] arg_data)
	{
		writeLengthPrefixed(arg_data, 0, arg_data.length);
	}

	public void writeLengthPrefixed(byte[] arg_data, int arg_offset, int arg_length)
	{
		// Reserves room for the 4-byte prefix and the payload in one step before writeInt32 and
		// writeBytes each move position.
		ensureCapacity(arg_length + 4);
		writeInt32(arg_length);
		writeBytes(arg_data, arg_offset, arg_length);
	}

	/**
	 * fillRandomRange fills arg_length bytes in place at position once ensureCapacity has made
	 * room.
	 */
	public void writeRandom(int arg_length)
	{
		ensureCapacity(arg_length);
		CipherUtil.fillRandomRange(data, position, arg_length);
		position += arg_length;
		length = Math.max(length, position);
	}

	/**
	 * Rejects a negative count and any count past length rather than past the array end, so bytes
	 * beyond length cannot be read.
	 */
	protected void ensureReadable(int arg_length)
	{
		if(arg_length < 0 || arg_length > length - position)
			throw new ApiException(0, "Packet too short.");
	}

	public int readBytesInto(byte[] arg_target, int arg_offset, int arg_length)
	{
		// Clamps to the bytes left before length instead of throwing; readBytes calls
		// ensureReadable first, so through readBytes the clamp never shortens the copy.
		arg_length = Math.min(length - position, arg_length);
		System.arraycopy(data, position, arg_target, arg_offset, arg_length);
		position += arg_length;
		return arg_length;
	}

	public byte[] readBytes(int arg_length)
	{
		byte[] result;
		ensureReadable(arg_length);
		result = new byte[arg_length];
		readBytesInto(result, 0, arg_length);
		return result;
	}

	public byte[] readRemaining()
	{
		// Reads everything from position to length; at the end this yields an empty array.
		return readBytes(length - position);
	}

	/**
	 * When no terminator is found, end equals length and an exception is thrown. Otherwise
	 * position moves one byte past the terminator.
	 */
	public String readCString()
	{
		String text;
		int end;
		for(end = position; end < length && data[end] != 0; ++end);
		if(end >= length)
			throw new ApiException(0, "Could not find null terminator for string.");
		text = ByteUtil.decodeString(data, position, end - position);
		position = end + 1;
		return text;
	}

	public byte readByte()
	{
		byte value;
		ensureReadable(1);
		value = data[position++];
		return value;
	}

	public long readNumber(int arg_length)
	{
		long value;
		ensureReadable(arg_length);
		// position advances only after ensureReadable passed, so a short buffer throws with
		// position unchanged.
		value = codec.getLong(data, position, arg_length);
		position += arg_length;
		return value;
	}

	public short readShort()
	{
		return (short)readNumber(2);
	}

	public int readInt24()
	{
		return (int)readNumber(3);
	}

	public int readInt32()
	{
		return (int)readNumber(4);
	}

	public long readInt64()
	{
		return readNumber(8);
	}

	public String readString()
	{
		return ByteUtil.bytesToString(readLengthPrefixed());
	}

	public byte[] readLengthPrefixed()
	{
		// The 4-byte prefix goes through readBytes, so a negative prefix or one larger than what
		// remains throws ApiException.
		return readBytes(readInt32());
	}

	// the length prefix counts bits, rounded up to whole bytes
	public byte[] readBits()
	{
		// A prefix of 12 gives (12 + 7) / 8 = 2 bytes, and a prefix of 16 also gives 2.
		return readBytes((readInt32() + 7) / 8);
	}
}
