/*
 * Holds a byte array and one ParseCursor per column; allocate creates fresh cursors, release drops
 * only the cursor array, which isReleased then reports.
 */
package LanneTro;

public class ValueBuffer {
	public byte[] data;
	public ParseCursor[] columns;

	public void allocate(int count) {
		columns = new ParseCursor[count];
		for (int i = 0; i < count; i++) {
			columns[i] = new ParseCursor();
		}
	}

	public void release() { columns = null; }
	public boolean isReleased() { return columns == null; }

	@Override
	public ValueBuffer clone() {
		// Copies the bytes into a new array and each cursor's four fields into new cursors, so
		// edits to one buffer's cursors leave the other unchanged.
		ValueBuffer newBuffer = new ValueBuffer();
		if (data != null) {
			newBuffer.data = new byte[data.length];
			System.arraycopy(data, 0, newBuffer.data, 0, data.length);
		}

		if (columns != null) {
			newBuffer.allocate(columns.length);
			for (int i = 0; i < columns.length; i++) {
				newBuffer.columns[i].offset = columns[i].offset;
				newBuffer.columns[i].text   = columns[i].text;
				newBuffer.columns[i].column = columns[i].column;
				newBuffer.columns[i].line   = columns[i].line;
			}
		}
		return newBuffer;
	}
}
