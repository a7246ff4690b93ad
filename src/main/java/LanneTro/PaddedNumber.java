package LanneTro;

/**
 * A TextBuilder that appends text or numbers at a fixed width, as the OCRA suite, counter, time
 * and challenge fields are written. Every int-returning setter returns 0.
 */
class PaddedNumber extends TextBuilder
{
	/**
	 * Appends s left-padded with fill to width characters; a longer s is cut to its first width
	 * characters. For example ("1A", 4, '0') appends "001A".
	 */
	public int appendFilled(String s, int width, char fill)
	{
		if (s.length() >= width)
			return append(s.substring(0, width));
		appendRepeated(width - s.length(), fill);
		return append(s);
	}

	public int appendPadded(String s, int width, char fill) { return appendFilled(s, width, fill); }

	/** For example (7, 2, '0') appends "07". */
	public int appendPadded(int n, int width, char fill) { return appendFilled(Integer.toString(n), width, fill); }
}
