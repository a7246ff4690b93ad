/*
 * Keeps a growable byte array and a count of used bytes, and offers appending, in-place
 * replacement and deletion, searching, and copying out. Mutators return this so calls can be
 * chained, and many methods simply forward to one another. Only the first count bytes are
 * meaningful, because reset and delete shrink count without clearing the array. Text goes in and
 * out through ByteUtils, using the encoding given to setEncoding.
 */
package LanneTro;

class ByteArrayBuilder
{
	/**
	 * Starts at 256 bytes and is replaced by a larger array whenever an append would not fit.
	 */
	private byte[] buffer = new byte[256];
	private int count;
	private String encoding;
	private int initialCapacity = -1;

	ByteArrayBuilder()
	{}

	ByteArrayBuilder(byte[] content)
	{
		this(content, 0, content.length);
	}

	ByteArrayBuilder(byte[] content, int offset, int length)
	{
		this.setContent(content, offset, length);
	}

	ByteArrayBuilder setEncoding(String encoding)
	{
		this.encoding = encoding;
		return this;
	}

	/**
	 * Only count is zeroed, so the array and its old bytes stay in place. The array is swapped
	 * only when initialCapacity is not -1, and no method here assigns initialCapacity.
	 */
	void reset()
	{
		this.count = 0;

		if (this.initialCapacity != -1 && this.buffer.length != this.initialCapacity)
		{
			this.buffer = new byte[this.initialCapacity];
		}
	}

	/**
	 * When the array is longer than length, the bytes are copied into it in place; otherwise the
	 * array is replaced by ByteUtils.copyOf of the range. In both cases count becomes length,
	 * which hides any older bytes beyond it.
	 */
	ByteArrayBuilder setContent(byte[] content, int offset, int length)
	{
		if (this.buffer.length > length)
		{
			System.arraycopy(content, offset, this.buffer, 0, length);
		}
		else
		{
			this.buffer = ByteUtils.copyOf(content, offset, length);
		}

		this.count = length;

		return this;
	}

	ByteArrayBuilder setContent(byte[] content, int length)
	{
		return this.setContent(content, 0, length);
	}

	ByteArrayBuilder setContent(byte[] content)
	{
		return this.setContent(content, content.length);
	}

	ByteArrayBuilder append(String string) throws PgpException
	{
		return this.append(ByteUtils.encode(string, this.encoding));
	}

	ByteArrayBuilder append(byte[] data)
	{
		return this.append(data, 0, data.length);
	}

	/**
	 * The third argument is an exclusive end index, not a count: append(d, 2, 5) copies d[2], d[3]
	 * and d[4] and grows count by 3. Null data is ignored.
	 */
	ByteArrayBuilder append(byte[] data, int offset, int length)
	{
		if (data != null)
		{
			int len = length - offset;
			this.ensureCapacity(len);
			System.arraycopy(data, offset, this.buffer, this.count, len);
			this.count += len;
		}

		return this;
	}

	ByteArrayBuilder appendRange(byte[] data, int offset, int end)
	{
		return this.append(data, offset, end);
	}

	ByteArrayBuilder appendBytes(byte[] data)
	{
		return this.append(data);
	}

	ByteArrayBuilder write(byte[] data)
	{
		return this.append(data);
	}

	ByteArrayBuilder writeBytes(byte[] data)
	{
		return this.append(data);
	}

	/**
	 * Unlike append, length here is a count: it writes data[offset, offset + length).
	 */
	ByteArrayBuilder write(byte[] data, int offset, int length)
	{
		return this.append(data, offset, offset + length);
	}

	ByteArrayBuilder assign(byte[] content)
	{
		return this.setContent(content);
	}

	ByteArrayBuilder resetTo(byte[] content)
	{
		return this.setContent(content);
	}

	ByteArrayBuilder assignPrefix(byte[] content, int length)
	{
		return this.setContent(content, length);
	}

	void clear()
	{
		this.reset();
	}

	ByteArrayBuilder appendInt(int value)
	{
		return this.append(ByteUtils.intToBytes(value));
	}

	ByteArrayBuilder appendByte(byte value)
	{
		this.ensureCapacity(1);
		this.buffer[this.count++] = value;

		return this;
	}

	ByteArrayBuilder writeByte(byte value)
	{
		return this.appendByte(value);
	}

	/**
	 * The second argument is an exclusive end, and the bytes from there up to count slide down to
	 * offset. With count 10, delete(2, 5) moves bytes 5 to 9 into 2 to 6 and leaves count at 7. A
	 * range outside 0 <= offset < end <= count leaves the content unchanged.
	 */
	ByteArrayBuilder delete(int offset, int length)
	{
		if (0 <= offset && offset < length && length <= this.count)
		{
			System.arraycopy(this.buffer, length, this.buffer, offset, this.count - length);
			this.count -= (length - offset);
		}

		return this;
	}

	ByteArrayBuilder remove(int offset, int end)
	{
		return this.delete(offset, end);
	}

	ByteArrayBuilder truncate(int length)
	{
		// A length at or beyond count changes nothing, because delete rejects that range.
		return this.delete(length, this.count);
	}

	/**
	 * Replaces every occurrence of oldB found at or after offset. After each replacement the
	 * search resumes just past the inserted bytes, so newB is never rescanned even if it contains
	 * oldB. An empty oldB is never found.
	 */
	ByteArrayBuilder replace(byte[] oldB, byte[] newB, int offset)
	{
		if (0 <= offset && offset < this.count)
		{
			int pos;
			while ((pos = this.indexOf(oldB, offset)) != -1)
			{
				final int oldEnd = pos + oldB.length;
				final int newEnd = pos + newB.length;
				final int diff = newEnd - oldEnd;

				// diff is negative when newB is shorter; ensureCapacity then does nothing and the
				// tail shifts left.
				this.ensureCapacity(diff);
				// The tail is moved before newB is written, so a longer newB does not overwrite
				// it.
				System.arraycopy(this.buffer, oldEnd, this.buffer, newEnd, this.count - oldEnd);
				System.arraycopy(newB, 0, this.buffer, pos, newB.length);

				offset = pos + newB.length;
				this.count += diff;
			}
		}

		return this;
	}

	ByteArrayBuilder replace(byte[] oldB, byte[] newB)
	{
		return this.replace(oldB, newB, 0);
	}

	ByteArrayBuilder replaceAll(byte[] oldB, byte[] newB)
	{
		return this.replace(oldB, newB);
	}

	private void ensureCapacity(int length)
	{
		// The array grows to 25 percent beyond what is needed: with count 250 and 10 more bytes, c
		// is 260 and the new array holds 325. An OutOfMemoryError becomes a PgpException.
		final int c = this.count + length;

		if (this.buffer.length < c)
		{
			try
			{
				byte[] newB = new byte[c + (c / 4)];
				System.arraycopy(this.buffer, 0, newB, 0, this.count);
				this.buffer = newB;
			}
			catch (OutOfMemoryError e)
			{
				throw new PgpException("Java heap space out of memory.");
			}
		}
	}

	static boolean startsWith(byte[] data, byte[] prefix)
	{
		if (data.length < prefix.length)
		{
			return false;
		}

		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
			{
				return false;
			}
		}

		return true;

	}

	static boolean endsWith(byte[] data, byte[] suffix)
	{
		if (data.length < suffix.length)
		{
			return false;
		}

		for (int i = 1; i <= suffix.length; i++)
		{
			if (data[data.length - i] != suffix[suffix.length - i])
			{
				return false;
			}
		}

		return true;
	}

	static int indexOf(byte[] data, byte[] p, int begin, int end)
	{
		// Start positions run from begin to last - 1, so every match ends before end. With end 10
		// and a 3-byte pattern, last is 8 and starts 0 to 7 are tried. An empty pattern, or one
		// longer than end + 1, gives -1.
		final int last = end - p.length + 1;

		if (p.length == 0 || last < 0)
		{
			return -1;
		}

		final byte first = p[0];

		for (int i = begin; i < last; i++)
		{
			if (data[i] == first)
			{
				int j = 1;
				for (; j < p.length; j++)
				{
					if (data[i + j] != p[j])
					{
						break;
					}
				}

				if (j >= p.length)
				{
					return i;
				}
			}
		}

		return -1;
	}

	int indexOf(byte[] p, int begin)
	{
		return indexOf(this.buffer, p, begin, this.count);
	}

	int indexOf(byte[] p)
	{
		return indexOf(this.buffer, p, 0, this.count);
	}

	static int lastIndexOf(byte[] data, byte[] p, int begin, int end)
	{
		// Scans backward: begin is the highest index a match may end at, and end is an exclusive
		// lower bound, so -1 lets index 0 be tried. For a 10-byte array and a 3-byte pattern,
		// starts 7 down to 0 are checked.
		final int last = begin - (p.length - 1);

		if (last < 0)
		{
			return -1;
		}

		final byte first = p[0];

		for (int i = last; i > end; i--)
		{
			if (data[i] == first)
			{
				int j = 1;
				for (; j < p.length; j++)
				{
					if (data[i + j] != p[j])
					{
						break;
					}
				}

				if (j >= p.length)
				{
					return i;
				}
			}
		}

		return -1;
	}

	static int lastIndexOf(byte[] data, byte[] p)
	{
		return lastIndexOf(data, p, data.length - 1, -1);
	}

	int lastIndexOf(byte[] p)
	{
		return lastIndexOf(this.buffer, p, this.count - 1, -1);
	}

	byte byteAt(int offset)
	{
		return this.buffer[offset];
	}

	byte[] toByteArray()
	{
		final byte[] b = new byte[this.count];
		System.arraycopy(this.buffer, 0, b, 0, this.count);
		return b;
	}
	
	byte[] copyRange(int begin, int end)
	{
		// end is exclusive, and the result is a new array, so later edits to the builder do not
		// change it.
		byte[] b = new byte[end - begin];
		System.arraycopy(this.buffer, begin, b, 0, end - begin);
		return b;
	}

	byte[] slice(int begin, int end)
	{
		return this.copyRange(begin, end);
	}

	byte[] subRange(int begin, int end)
	{
		return this.copyRange(begin, end);
	}

	byte[] left(int end)
	{
		return this.copyRange(0, end);
	}

	byte[] copyFrom(int begin)
	{
		return this.copyRange(begin, this.count);
	}

	byte[] bytesFrom(int begin)
	{
		return this.copyFrom(begin);
	}

	int length()
	{
		return this.count;
	}

	int size()
	{
		return this.length();
	}

	static boolean equals(byte[] data1, byte[] data2)
	{
		// Any null argument, including two nulls, compares unequal.
		if (data1 == null || data2 == null || data1.length != data2.length)
		{
			return false;
		}

		for (int i = 0; i < data1.length; i++)
		{
			if (data1[i] != data2[i])
			{
				return false;
			}
		}

		return true;

	}

	static boolean regionMatches(byte[] data1, int begin1, byte[] data2, int begin2, int length)
	{
		if (data1 == null || data2 == null)
		{
			return false;
		}

		// Negative starts count as 0; a null array, or a region running past either array, gives
		// false.
		begin1 = (begin1 < 0) ? 0 : begin1;
		begin2 = (begin2 < 0) ? 0 : begin2;

		if (data1.length - begin1 < length || data2.length - begin2 < length)
		{
			return false;
		}

		for (int i = 0; i < length; i++)
		{
			if (data1[begin1 + i] != data2[begin2 + i])
			{
				return false;
			}
		}

		return true;
	}

	public String toString()
	{
		// Only the used bytes are converted; decode passes the encoding field, which stays null
		// until setEncoding is called.
		return ByteUtils.bytesToString(this.buffer, 0, this.count);
	}

	public String getString() throws PgpException
	{
		return this.decode();
	}

	public String decode() throws PgpException
	{
		return ByteUtils.decode(this.buffer, 0, this.count, this.encoding);
	}
}
