/*
 * Holds a byte array plus an array of codec entries. clone gives a separate copy of both, entry by
 * entry.
 */
package GardeZa;

public class CodecState {
	public byte[] data;
	public CodecEntry[] entries;

	public void allocate(int size) {
		entries = new CodecEntry[size];
		for (int i=0; i<size; i++) {
			entries[i] = new CodecEntry();
		}
	}

	/**
	 * Only entries are dropped; data stays as it is.
	 */
	public void clear() {
		entries = null;
	}
	
	/**
	 * Looks at entries only, so a state with data but no entries still counts as null.
	 */
	public boolean isNull() {
		return entries == null;
	}
	
	@Override
	public CodecState clone() {
		// Fields left null in this object stay null in the copy.
		CodecState that = new CodecState();
		if (this.data != null) {
			that.data = new byte[this.data.length];
			System.arraycopy(this.data, 0, that.data, 0, that.data.length);
		}
		if (this.entries != null) {
			that.allocate(this.entries.length);
			for (int i=0; i<this.entries.length; i++) {
				that.entries[i].code = this.entries[i].code;
				that.entries[i].bits = this.entries[i].bits;
				that.entries[i].length = this.entries[i].length;
				that.entries[i].value = this.entries[i].value;
			}
		}
		return that;
	}
	
}
