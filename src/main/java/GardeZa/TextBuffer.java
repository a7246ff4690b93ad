package GardeZa;

import java.util.Vector;

/**
 * Mutable text that also carries bytes. Bytes are held one character each (ISO-8859-1), so
 * binary data passes unchanged through the text and String forms; getBytes gives text with a
 * character above 255 as UTF-8. Every int-returning setter returns 0.
 */
public class TextBuffer
{
	private StringBuilder text = new StringBuilder();

	/** Characters 32 to 127 that appendEncoded keeps as they are: letters, digits and -_.~ */
	private static final boolean[] UNRESERVED = new boolean[96];

	static
	{
		for (int c = 32; c < 128; c++)
			UNRESERVED[c - 32] = Character.isLetterOrDigit((char) c) || "-_.~".indexOf(c) >= 0;
	}

	// ------------------------------------------------------------------ reading

	public String getText()
	{
		return text.toString();
	}

	public String getValue() { return getText(); }

	public String value() { return getText(); }

	public String get() { return getText(); }

	public String text() { return getText(); }

	public String toText() { return getText(); }

	public String asString() { return getText(); }

	@Override
	public String toString() { return getText(); }

	public byte[] getBytes()
	{
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) > 255)
				return ByteUtil2.toBytes(getText());
		}
		return ByteUtil2.toBytesLatin(getText());
	}

	public byte[] toBytes() { return getBytes(); }

	public byte[] bytes() { return getBytes(); }

	public int length()
	{
		return text.length();
	}

	public char charAt(int index)
	{
		return text.charAt(index);
	}

	/** The text from index to the end. */
	public String substring(int index)
	{
		return text.substring(index);
	}

	public String substringFrom(int index) { return substring(index); }

	public String getTextFrom(int index) { return substring(index); }

	// ------------------------------------------------------------------ searching and comparing

	public int indexOf(String s)
	{
		return getText().indexOf(s);
	}

	public int indexOf(String s, int from)
	{
		return getText().indexOf(s, from);
	}

	public int indexOf(char c)
	{
		return getText().indexOf(c);
	}

	public int indexOfChar(char c) { return indexOf(c); }

	public int positionOfChar(char c) { return indexOf(c); }

	public int lastIndexOf(String s)
	{
		return getText().lastIndexOf(s);
	}

	public int lastIndexOf(char c)
	{
		return getText().lastIndexOf(c);
	}

	public boolean startsWith(String s)
	{
		return getText().startsWith(s);
	}

	public boolean endsWith(String s)
	{
		return getText().endsWith(s);
	}

	public boolean contains(String s)
	{
		return getText().contains(s);
	}

	/** Case-sensitive; null counts as empty text. */
	public boolean equalsText(String s)
	{
		return getText().equals(s == null ? "" : s);
	}

	public boolean isEqual(String s) { return equalsText(s); }

	public boolean isEqualTo(String s) { return equalsText(s); }

	public boolean textEquals(String s) { return equalsText(s); }

	public boolean contentEquals(String s) { return equalsText(s); }

	public boolean matches(String s) { return equalsText(s); }

	/** True when the bytes are the first length bytes of b. */
	public boolean contentEquals(byte[] b, int length)
	{
		return ByteUtil2.bytesEqual(getBytes(), ByteUtil2.copyRange(b, 0, length));
	}

	public boolean equalsIgnoreCase(String s)
	{
		return getText().equalsIgnoreCase(s == null ? "" : s);
	}

	// ------------------------------------------------------------------ numbers

	/** The number at the start of the text (after spaces and a sign); 0 when there is none. */
	public long toLong()
	{
		String s = getText().trim();
		int end = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
		while (end < s.length() && Character.isDigit(s.charAt(end)))
			end++;
		return end == 0 || !Character.isDigit(s.charAt(end - 1)) ? 0L : Long.parseLong(s.substring(0, end));
	}

	public long getLongValue() { return toLong(); }

	public int toInt()
	{
		return (int) toLong();
	}

	public int parseInt() { return toInt(); }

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

	public int setValue(String s) { return setText(s); }

	public int assign(String s) { return setText(s); }

	/** The first length characters of s. */
	public int setText(String s, int length)
	{
		return setText(s.substring(0, length));
	}

	public int set(String s, int length) { return setText(s, length); }

	public int setValue(String s, int length) { return setText(s, length); }

	public int setNumber(long n)
	{
		return setText(Long.toString(n));
	}

	public int setValue(int n) { return setNumber(n); }

	/** Each header on a line of its own, ended by CR LF. */
	public int set(Vector lines)
	{
		clear();
		for (int i = 0; i < lines.size(); i++)
		{
			append(String.valueOf(lines.elementAt(i)));
			append("\r\n");
		}
		return 0;
	}

	/** A null clears the buffer. */
	public int setBytes(byte[] b)
	{
		return b == null ? clear() : assign(b, b.length);
	}

	public int set(byte[] b) { return setBytes(b); }

	public int setBytes(byte[] b, int length) { return assign(b, length); }

	/** The first length bytes of b. */
	public int assign(byte[] b, int length)
	{
		text.setLength(0);
		return append(b, length);
	}

	public int copyFrom(TextBuffer source)
	{
		return setText(source.getText());
	}

	public int clear()
	{
		text.setLength(0);
		return 0;
	}

	/** Cuts or pads to length; padding is zero characters. */
	public int setLength(int length)
	{
		text.setLength(length);
		return 0;
	}

	// ------------------------------------------------------------------ base64

	/** The Base64 text of the first length bytes of b. */
	public int setBase64(byte[] b, int length)
	{
		return setText(ByteUtil2.bytesToString(ByteUtil2.encodeBase64(b, 0, length, false)));
	}

	public int setBytesEncoded(byte[] b, int length) { return setBase64(b, length); }

	/** The Base64 text of the first length bytes of s. */
	public int encodeToBase64(String s, int length)
	{
		return setBase64(ByteUtil2.toBytes(s), length);
	}

	/** Replaces the Base64 text with the bytes it stands for. */
	public int decodeBase64()
	{
		return setBytes(ByteUtil2.decodeBase64(getText()));
	}

	// ------------------------------------------------------------------ appending

	public int append(String s)
	{
		text.append(s);
		return 0;
	}

	/** The first length characters of s. */
	public int append(String s, int length)
	{
		text.append(s, 0, length);
		return 0;
	}

	public int append(char c)
	{
		text.append(c);
		return 0;
	}

	public int appendChar(char c) { return append(c); }

	public int appendLong(long n)
	{
		return append(Long.toString(n));
	}

	public int putLong(long n) { return appendLong(n); }

	public int appendNumber(long n) { return appendLong(n); }

	public int append(int n) { return appendLong(n); }

	public int appendInt(int n) { return appendLong(n); }

	public int appendNumber(int n) { return appendLong(n); }

	public int append(TextBuffer source)
	{
		return append(source.getText());
	}

	public int append(byte b)
	{
		return append(new byte[] { b }, 1);
	}

	/** The first length bytes of b, one character each. */
	public int append(byte[] b, int length)
	{
		for (int i = 0; i < length; i++)
			text.append((char) (b[i] & 0xff));
		return 0;
	}

	public int appendBytes(byte[] b) { return append(b, b.length); }

	/**
	 * Appends s percent-encoded as UTF-8. A character from 32 to 127 whose entry in keep (indexed
	 * from 32) is true stays as it is; any other is written as %XX. The charset, when not empty,
	 * replaces UTF-8.
	 */
	public int appendEncoded(String s, boolean[] keep, String charset)
	{
		if (s == null)
			return 0;
		StringBuilder out = text;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c >= 32 && c < 128 && c - 32 < keep.length && keep[c - 32])
			{
				out.append(c);
				continue;
			}
			int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
			String part = s.substring(i, end);
			byte[] b = charset == null || charset.length() == 0 ? ByteUtil2.toBytes(part) : ByteUtil2.toBytes(part, charset);
			for (int j = 0; j < b.length; j++)
			{
				out.append('%');
				out.append(Character.toUpperCase(Character.forDigit((b[j] >> 4) & 0xf, 16)));
				out.append(Character.toUpperCase(Character.forDigit(b[j] & 0xf, 16)));
			}
			i = end - 1;
		}
		return 0;
	}

	public int appendEncoded(String s, boolean[] keep) { return appendEncoded(s, keep, ""); }

	/** Appends s percent-encoded, keeping letters, digits and -_.~ as they are. */
	public int appendEncoded(String s) { return appendEncoded(s, UNRESERVED, ""); }

	public int appendUrlEncoded(String s) { return appendEncoded(s); }

	public int appendSegment(String s) { return appendEncoded(s); }

	// ------------------------------------------------------------------ cutting and changing

	/** Keeps the characters from start up to (not including) end. */
	public int keepRange(int start, int end)
	{
		StringBuilder s = text;
		start = Math.max(0, Math.min(start, s.length()));
		end = Math.max(start, Math.min(end, s.length()));
		s.setLength(end);
		s.delete(0, start);
		return 0;
	}

	public int retainRange(int start, int end) { return keepRange(start, end); }

	public int crop(int start, int end) { return keepRange(start, end); }

	public int slice(int start, int end) { return keepRange(start, end); }

	public int substring(int start, int end) { return keepRange(start, end); }

	/** Drops the first count characters. */
	public int removeFirst(int count)
	{
		return keepRange(count, text.length());
	}

	public int cutStart(int count) { return removeFirst(count); }

	public int removeLeading(int count) { return removeFirst(count); }

	public int dropFirst(int count) { return removeFirst(count); }

	public int dropPrefix(int count) { return removeFirst(count); }

	public int removeStart(int count) { return removeFirst(count); }

	public int truncate(int count) { return removeFirst(count); }

	public int trim()
	{
		return setText(getText().trim());
	}

	public int strip() { return trim(); }

	public int normalize() { return trim(); }

	public int toLowerCase()
	{
		return setText(getText().toLowerCase(java.util.Locale.ENGLISH));
	}

	public int lowerCase() { return toLowerCase(); }

	public int toUpperCase()
	{
		return setText(getText().toUpperCase(java.util.Locale.ENGLISH));
	}

	/** Replaces every occurrence of the text from with to. */
	public int replace(String from, String to)
	{
		return setText(getText().replace(from, to));
	}

	public int replaceAll(String from, String to) { return replace(from, to); }

	@Override
	public boolean equals(Object other)
	{
		// Compares by text with a String, so null and "" are equal to an empty buffer.
		if (other instanceof String)
			return equalsText((String) other);
		return super.equals(other);
	}
}
