package LanneTro;

/**
 * The text and byte buffer of TextBuffer3 under the name its callers in the network, token and
 * XML code use, with the further forms they call. Every int-returning setter returns 0.
 */
public class TextBuilder extends TextBuffer3
{
	// ------------------------------------------------------------------ reading

	public String getContent() { return getText(); }

	public String content() { return getText(); }

	// ------------------------------------------------------------------ searching and comparing

	public boolean matches(String s) { return equalsText(s); }

	public boolean is(String s) { return equalsText(s); }

	public int lastIndexOf(String s)
	{
		return getText().lastIndexOf(s);
	}

	// ------------------------------------------------------------------ setting

	public int setValue(String s) { return setText(s); }

	public int assign(String s) { return setText(s); }

	public int setText(byte[] b) { return setBytes(b); }

	public int copyBytes(byte[] b, int length) { return assign(b, length); }

	public int assign(TextBuffer3 source) { return copyFrom(source); }

	/** The number as "0x" and its hex digits; OcraSession skips the prefix and pads the digits. */
	public int setNumber(int n)
	{
		return setText("0x" + Integer.toHexString(n));
	}

	/** Replaces the Base64 text with the bytes it stands for. */
	public int decode() { return decodeBase64(); }

	// ------------------------------------------------------------------ appending

	public int appendBuilder(TextBuffer3 source) { return append(source); }

	public int fill(int count, char c) { return appendRepeated(count, c); }

	/** Appends count copies of the byte b. */
	public int appendRepeated(int count, byte b) { return appendRepeated(count, (char) (b & 0xff)); }

	// ------------------------------------------------------------------ cutting

	public int retainRange(int start, int end) { return keepRange(start, end); }

	public int trimTo(int start, int end) { return keepRange(start, end); }

	/** Keeps the first length characters. */
	public int truncate(int length) { return keepRange(0, length); }

	public int dropFirst(int count) { return removeFirst(count); }

	public int deleteLeading(int count) { return removeFirst(count); }

	public int removePrefix(int count) { return removeFirst(count); }
}
