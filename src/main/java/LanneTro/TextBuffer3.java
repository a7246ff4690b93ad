package LanneTro;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Mutable text that also carries bytes. Bytes are held one character each (ISO-8859-1), so
 * binary data passes unchanged through the text and String forms; getBytes gives text with a
 * character above 255 as UTF-8. Every int-returning setter returns 0.
 */
public class TextBuffer3
{
	private StringBuilder text = new StringBuilder();

	// ------------------------------------------------------------------ reading

	public String getText()
	{
		return text.toString();
	}

	public String getString() { return getText(); }

	public String getValue() { return getText(); }

	public String asString() { return getText(); }

	public String text() { return getText(); }

	public String toText() { return getText(); }

	public String getAlgorithm() { return getText(); }

	public String get() { return getText(); }

	@Override
	public String toString() { return getText(); }

	public byte[] getBytes()
	{
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) > 255)
				return getText().getBytes(StandardCharsets.UTF_8);
		}
		return getText().getBytes(StandardCharsets.ISO_8859_1);
	}

	public byte[] toBytes() { return getBytes(); }

	public byte[] bytes() { return getBytes(); }

	public byte[] getData() { return getBytes(); }

	public byte[] toByteArray() { return getBytes(); }

	public byte[] getBuffer() { return getBytes(); }

	public byte[] rawBytes() { return getBytes(); }

	public byte[] encodedBytes() { return getBytes(); }

	/** The bytes from offset to the end. */
	public byte[] bytesFrom(int offset)
	{
		byte[] b = getBytes();
		return java.util.Arrays.copyOfRange(b, offset, b.length);
	}

	public byte[] sliceFrom(int offset) { return bytesFrom(offset); }

	public byte[] dataFrom(int offset) { return bytesFrom(offset); }

	public int length()
	{
		return text.length();
	}

	public int size() { return length(); }

	public int getLength() { return length(); }

	public char charAt(int index)
	{
		return text.charAt(index);
	}

	public byte byteAt(int index)
	{
		return (byte) text.charAt(index);
	}

	/** The text from index to the end. */
	public String substring(int index)
	{
		return text.substring(index);
	}

	// ------------------------------------------------------------------ searching and comparing

	public int indexOf(String s)
	{
		return text.indexOf(s);
	}

	public int indexOf(String s, int from)
	{
		return text.indexOf(s, from);
	}

	public int indexOfFrom(String s, int from) { return indexOf(s, from); }

	public int indexOfChar(char c)
	{
		return text.indexOf(String.valueOf(c));
	}

	public int lastIndexOf(char c)
	{
		return text.lastIndexOf(String.valueOf(c));
	}

	public boolean startsWith(String s)
	{
		return getText().startsWith(s);
	}

	public boolean endsWithText(String s)
	{
		return getText().endsWith(s);
	}

	public boolean endsWith(String s) { return endsWithText(s); }

	public boolean contains(String s)
	{
		return text.indexOf(s) >= 0;
	}

	public boolean containsText(String s) { return contains(s); }

	/** Case-sensitive; null counts as empty text. */
	public boolean equalsText(String s)
	{
		return getText().equals(s == null ? "" : s);
	}

	public boolean isEqual(String s) { return equalsText(s); }

	public boolean isEqualTo(String s) { return equalsText(s); }

	public boolean textEquals(String s) { return equalsText(s); }

	public boolean contentEquals(String s) { return equalsText(s); }

	public boolean matchesText(String s) { return equalsText(s); }

	public boolean sameAs(String s) { return equalsText(s); }

	/** Null counts as empty text. */
	public boolean equalsIgnoreCase(String s)
	{
		return getText().equalsIgnoreCase(s == null ? "" : s);
	}

	/**
	 * True when the hex key id or fingerprint in the buffer ends with s, ignoring case: a key is
	 * named by its fingerprint, its long key id or the short one that formatKeyId shows. A
	 * leading '*' stands for the digits before, as in "*" and a short key id.
	 */
	public boolean matchesId(String s)
	{
		String id = getText();
		String tail = s != null && s.startsWith("*") ? s.substring(1) : s;
		return s != null && s.length() > 0 && id.regionMatches(true, id.length() - tail.length(), tail, 0, tail.length());
	}

	public boolean matchesName(String s) { return equalsIgnoreCase(s); }

	/** True when the bytes are the first length bytes of b. */
	public boolean equalsBytes(byte[] b, int length)
	{
		if (b == null)
			return length() == 0;
		return java.util.Arrays.equals(getBytes(), java.util.Arrays.copyOf(b, Math.min(length, b.length)));
	}

	public boolean matches(byte[] b, int length) { return equalsBytes(b, length); }

	public boolean contentEquals(byte[] b, int length) { return equalsBytes(b, length); }

	public boolean equalsBytes(byte[] b)
	{
		return equalsBytes(b, b == null ? 0 : b.length);
	}

	// ------------------------------------------------------------------ numbers

	/** The number at the start of the text (after spaces and a sign); 0 when there is none. */
	public int toInt()
	{
		String s = getText().trim();
		int end = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
		while (end < s.length() && Character.isDigit(s.charAt(end)))
			end++;
		return end == 0 || !Character.isDigit(s.charAt(end - 1)) ? 0 : (int) Long.parseLong(s.substring(0, end));
	}

	public int intValue() { return toInt(); }

	// ------------------------------------------------------------------ setting

	/** A null becomes empty text. */
	public int setText(String s)
	{
		text.setLength(0);
		if (s != null)
			text.append(s);
		return 0;
	}

	public int set(String s) { return setText(s); }

	public int setString(String s) { return setText(s); }

	public int assignText(String s) { return setText(s); }

	public int setAlgorithm(String s) { return setText(s); }

	/** The first length characters of s. */
	public int set(String s, int length)
	{
		return setText(s.substring(0, length));
	}

	public int setText(String s, int length) { return set(s, length); }

	/** A null clears the buffer. */
	public int setBytes(byte[] b)
	{
		return b == null ? clear() : assign(b, b.length);
	}

	public int set(byte[] b) { return setBytes(b); }

	public int assignBytes(byte[] b) { return setBytes(b); }

	/** The first length bytes of b. */
	public int assign(byte[] b, int length)
	{
		text.setLength(0);
		return append(b, length);
	}

	public int setBytes(byte[] b, int length) { return assign(b, length); }

	public int set(byte[] b, int length) { return assign(b, length); }

	public int setData(byte[] b, int length) { return assign(b, length); }

	public int copyFrom(byte[] b, int length) { return assign(b, length); }

	public int setData(byte[] b) { return setBytes(b); }

	public int setByteAt(int index, byte b)
	{
		text.setCharAt(index, (char) (b & 0xff));
		return 0;
	}

	public int setCharAt(int index, char c)
	{
		text.setCharAt(index, c);
		return 0;
	}

	public int copyFrom(TextBuffer3 source)
	{
		return setText(source.getText());
	}

	public int clear()
	{
		text.setLength(0);
		return 0;
	}

	public void reset() { clear(); }

	/** Cuts or pads to length; padding is zero characters. */
	public int setLength(int length)
	{
		text.setLength(length);
		return 0;
	}

	/** Replaces the Base64 text with the bytes it stands for. */
	public int decodeBase64()
	{
		return setBytes(Base64.getMimeDecoder().decode(getBytes()));
	}

	// ------------------------------------------------------------------ appending

	public int append(String s)
	{
		text.append(s);
		return 0;
	}

	public int appendText(String s) { return append(s); }

	/** The first length characters of s. */
	public int append(String s, int length)
	{
		text.append(s, 0, length);
		return 0;
	}

	public int appendItem(String s, int length) { return append(s, length); }

	public int appendBytesLimit(String s, int length) { return append(s, length); }

	public int appendString(String s) { return append(s); }

	public int append(char c)
	{
		text.append(c);
		return 0;
	}

	public int appendChar(char c) { return append(c); }

	/** Appends count copies of c. */
	public int appendRepeated(int count, char c)
	{
		for (int i = 0; i < count; i++)
			text.append(c);
		return 0;
	}

	public int append(int n)
	{
		return append(Integer.toString(n));
	}

	public int appendInt(int n) { return append(n); }

	public int append(TextBuffer3 source)
	{
		return append(source.getText());
	}

	public int appendBuffer(TextBuffer3 source) { return append(source); }

	public int append(byte b)
	{
		text.append((char) (b & 0xff));
		return 0;
	}

	public int appendByte(byte b) { return append(b); }

	public int writeByte(byte b) { return append(b); }

	/** The first length bytes of b, one character each. */
	public int append(byte[] b, int length)
	{
		for (int i = 0; i < length; i++)
			text.append((char) (b[i] & 0xff));
		return 0;
	}

	public int appendBytes(byte[] b, int length) { return append(b, length); }

	public int write(byte[] b, int length) { return append(b, length); }

	public int appendBytesLimit(byte[] b, int length) { return append(b, length); }

	/** A null appends nothing. */
	public int append(byte[] b)
	{
		return b == null ? 0 : append(b, b.length);
	}

	public int appendAll(byte[] b) { return append(b); }

	/** The Base64 text of the first length bytes of b. */
	public int appendBase64(byte[] b, int length)
	{
		return append(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(b, length)));
	}

	// ------------------------------------------------------------------ cutting and changing

	/** Keeps the characters from start up to (not including) end. */
	public int keepRange(int start, int end)
	{
		start = Math.max(0, Math.min(start, text.length()));
		end = Math.max(start, Math.min(end, text.length()));
		text.setLength(end);
		text.delete(0, start);
		return 0;
	}

	public int substring(int start, int end) { return keepRange(start, end); }

	public int truncate(int start, int end) { return keepRange(start, end); }

	/** Keeps the characters from start to the end. */
	public int keepFrom(int start)
	{
		return keepRange(start, text.length());
	}

	/** Drops the first count characters. */
	public int removeFirst(int count) { return keepFrom(count); }

	public int removeLeading(int count) { return keepFrom(count); }

	public int removeStart(int count) { return keepFrom(count); }

	public int dropPrefix(int count) { return keepFrom(count); }

	public int trimStart(int count) { return keepFrom(count); }

	public int discard(int count) { return keepFrom(count); }

	public int skipTo(int start) { return keepFrom(start); }

	public int removeBefore(int start) { return keepFrom(start); }

	/** Removes the character at index. */
	public int deleteCharAt(int index)
	{
		text.deleteCharAt(index);
		return 0;
	}

	public int trim()
	{
		return setText(getText().trim());
	}

	public int trimWhitespace() { return trim(); }

	public int normalize() { return trim(); }

	public int toLowerCase()
	{
		return setText(getText().toLowerCase(java.util.Locale.ENGLISH));
	}

	public int toUpperCase()
	{
		return setText(getText().toUpperCase(java.util.Locale.ENGLISH));
	}

	/** Replaces every occurrence of the text from with to. */
	public int replace(String from, String to)
	{
		return setText(getText().replace(from, to));
	}

	public int replacePlaceholder(String placeholder, String value) { return replace(placeholder, value); }

	@Override
	public boolean equals(Object other)
	{
		// Compares by text with a String, so null and "" are equal to an empty buffer.
		if (other instanceof String)
			return equalsText((String) other);
		return super.equals(other);
	}

	public int skip(int count) { return keepFrom(count); }

	/** At most limit bytes of b: a limit past the end of b takes all of b. */
	public int assignBytesLimit(byte[] b, int limit) { return assign(b, Math.min(limit, b.length)); }
}
