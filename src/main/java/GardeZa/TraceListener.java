/*
 * Declares fifteen notification methods for an implementer to supply. The interface holds no state
 * and sets no order of calls.
 */
package GardeZa;

public interface TraceListener {
	/**
	 * An event arrives as twelve positional arguments, eleven strings and one long time value,
	 * with no wrapper object around them.
	 */
	public void recordEvent(String id, String name, String type,
			String source, String target, String status, long time,
			String message, String detail, String code, String data, String extra);

	public void reportCounts(String name, int count, int total);

	public void reportStatus(int code, String message);

	public void reportQuad(String first, String second, String third, String fourth);

	public void reportWarning(int code, String message);

	public void reportCode(int code);

	public void reportError(int code, String message);

	public void reportName(String name, String value);

	public void reportTriple(String first, String second, String third);

	public void reportValue(String name, String value);

	/**
	 * Raw bytes come with name, type and encoding strings and a flag array whose length the
	 * interface does not fix.
	 */
	public void reportBinary(byte [ ] data, String name, String type, String encoding, boolean [ ] flags);

	public void reportText(String text);

	public void reportIndex(int index);

	public void reportMixed(String name, int code, String value);

	/**
	 * The position is a long while the length is an int.
	 */
	public void reportBlock(int code, long position, int length, byte [ ] data);
}
