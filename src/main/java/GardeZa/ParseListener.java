/*
 * Callbacks a parser reports to: errors, codes, status, binary column data and plain text.
 */
package GardeZa;

public interface ParseListener {
	void reportError(String errorType, int indent, String text);
	void reportCode(int code, String text);
	void reportStatus(int status, String s);
	void onBinaryColumn(byte[] data, String columnName, String mimeType, String fileName, boolean[] append);
	void onText(String text);
}
