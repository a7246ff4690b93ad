package LanneTro;

/**
 * The three fields of one B-tree cell: the payload size, the index of the child page and the
 * page the cell refers to.
 */
class CellInfo {
	public short payloadSize;
	public short childIndex;
	public TextCursor page;

	public CellInfo() {
	}

	/** creates a CellInfo holding the fields of the cell at the cursor. */
	public CellInfo(final Cursor cell) {
		this.payloadSize = cell.getFirstShort();
		this.childIndex = cell.getSecondShort();
		this.page = cell.getRef();
	}

	/** Returns a copy; the page cursor itself is shared. */
	public CellInfo copy() {
		final CellInfo info = new CellInfo();
		info.payloadSize = this.payloadSize;
		info.childIndex = this.childIndex;
		info.page = this.page;
		return info;
	}
}
