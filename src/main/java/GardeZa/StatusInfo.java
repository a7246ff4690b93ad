/*
 * Stores a row count, column count, flags, type and label, all set together by initialize, which
 * returns 0.
 */
package GardeZa;

public class StatusInfo extends TypeHeader {

	public static int instanceCount = 0;
	
	private int rowCount;
	private int columnCount;
	private short flags;
	private short type;
	private String label;
	
	public int initialize(int seq, int columns, short flags, short type, String label) {
		this.rowCount = seq;
		this.columnCount = columns;
		this.flags = flags;
		this.type = type;
		this.label = label;
		return 0;
	}
	
	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public short getFlags() {
		return flags;
	}

	public short getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
	
	public boolean hasFlag(short flag) {
		// True when any bit of flag is set in flags: flags 0x0005 and flag 0x0004 give 4 > 0, so
		// true.
		return (flags & flag) > 0;
	}
	
}
