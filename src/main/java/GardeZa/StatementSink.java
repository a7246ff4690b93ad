/*
 * Sink interface with eleven abstract write callbacks and no default methods, so every implementer
 * must provide each one. writeRowWithLabel takes the same seven parameters as writeRow plus one
 * trailing String.
 */
package GardeZa;

public interface StatementSink {
	void writeCount(int value);
	
	void writeStringAt(int row, String column);
	
	void writeFlags(int rowNumber, int row, boolean[] flags);
	
	void writeRow(String row, String column, String startOffset, String encoding, String type, long p, int indentWrapWidth);
	
	void writeRowWithLabel(String row, String column, String startOffset, String encoding, String type, long p, int indentWrapWidth, String a);
	
	void writeQuad(String row, String column, String char1, String char2);
	
	void writeBytes(byte[] flags, String row, String column, String type, boolean[] arrayIndex);
	
	void writeName(String name);
	
	void writeTag(int b);
	
	void writeBinary(int b, long index, int item, byte[] result);
	
	void writeSummary(String a, String b, String c, String row, String column, long value);
}
