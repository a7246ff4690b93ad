package LanneTro;

/**
 * Cell pointer over a page buffer where each cell occupies 6 bytes, or over a single in-memory
 * CellInfo when built from one; accessors branch on inMemory.
 */
class CellPointer extends TextCursor {

	private Cursor cellPointer = null;
	private boolean inMemory;
	private CellInfo cellInfo;

	/** creates a new CellPointer over the given in-memory cell info. */
	public CellPointer(final CellInfo cellInfo) {
		// No buffer backs this pointer; every accessor reads and writes cellInfo instead, and
		// cellAt or writeCell would build cursors over a null source.
		super(null, -1);

		this.cellInfo = cellInfo;
		this.inMemory = true;
		this.source = null;
	}

	/** creates a new CellPointer */
	public CellPointer(final CharMemory source, final int position) {
		super(source, position);
		this.cellPointer = new Cursor(source, position);
	}

	/** Gets the cell at the given index */
	public Cursor cellAt(final int index) {
		// Cells are 6 bytes apart, so index 3 from position 12 lands at offset 30.
		return new Cursor(source, position + (index * 6));
	}

	public void writeCell(final int index, final Cursor cell) {
		// Copies the three fields of the given cell into the slot at index, 6 bytes per cell from
		// the current position.
		final Cursor pointer = new Cursor(source, position + (index * 6));
		pointer.setSecondShort(cell.getSecondShort());
		pointer.setFirstShort(cell.getFirstShort());
		pointer.setRef(cell.getRef());
	}

	/** Gets the payload size of the cell */
	public short getPayloadSize() {
		if (inMemory)
			return cellInfo.payloadSize;
		else
			return cellPointer.getFirstShort();
	}

	/** Sets the payload size of the cell */
	public void setPayloadSize(short value) {
		if (inMemory)
			cellInfo.payloadSize = value;
		else
			cellPointer.setFirstShort(value);
	}

	/** Gets the index to the child page */
	public short getChildIndex() {
		if (inMemory)
			return cellInfo.childIndex;
		else {
			return cellPointer.getSecondShort();
		}
	}

	/** Sets the index to the child page */
	public short setChildIndex(short value) {
		if (inMemory)
			cellInfo.childIndex = value;
		else
			cellPointer.setSecondShort(value);

		return value;
	}
	
	public void shiftChildIndex(short pages) {
		// The sum is narrowed to short, so a child index of 32767 shifted by 1 wraps to -32768.
		setChildIndex((short)(getChildIndex() + pages));
	}

	/** Gets a struct containing information about the current cell */
	public CellInfo getCellInfo() {
		if (inMemory)
			return cellInfo.copy();
		else
			return new CellInfo(this.cellPointer);
	}

	/** Sets a struct containing information about the current cell */
	public void setCellInfo(final CellInfo value) {
		if (inMemory) {
			this.cellInfo.childIndex = value.childIndex;
			this.cellInfo.payloadSize = value.payloadSize;
			this.cellInfo.page = value.page;
		} else {
			this.cellPointer.setSecondShort(value.childIndex);
			this.cellPointer.setFirstShort(value.payloadSize);
			this.cellPointer.setRef(value.page);
		}
	}

	public TextCursor getPage() {
		if (inMemory)
			return cellInfo.page;
		else
			return this.cellPointer.getRef();
	}

	public TextCursor setPage(final TextCursor value) {
		if (inMemory)
			cellInfo.page = (value);
		else
			cellPointer.setRef(value);

		return value;
	}

	/** Advances the cell pointer to the next cell (pointer++) */
	public CellPointer advance() {
		// Moves the byte position by one 6-byte cell and keeps the inner cursor's offset in step
		// with it.
		this.position += 6;
		if (cellPointer == null)
			cellPointer = new Cursor(source, position);
		else
			cellPointer.offset = position;
		return this;
	}

	/** Moves back one cell (pointer--) */
	public CellPointer retreat() {
		this.position -= 6;

		// A fresh cursor is always built here, so the null check below never takes its first
		// branch.
		cellPointer = new Cursor(source, position);
		if (cellPointer == null)
			cellPointer = new Cursor(source, position);
		else
			cellPointer.offset = position;
		return this;
	}

	/**
	 * Moves the pointer by the given number of cells.
	 * 
	 * @param offset the number of cells to move
	 */
	@Override
	public void advance(int offset) {
		this.position += offset * 6;
		if (cellPointer == null)
			cellPointer = new Cursor(source, position);
		else
			cellPointer.offset = position;
	}

	public Cursor getCellPointer() {
		return this.cellPointer;
	}

	/** Returns a copy of this pointer */
	public CellPointer duplicate() {

		CellPointer newPointer = new CellPointer(this.source, this.position);
		// The copy shares the same CellInfo object, so in-memory writes through either pointer are
		// seen by both.
		newPointer.cellInfo = this.cellInfo;
		newPointer.inMemory = this.inMemory;

		return newPointer;
	}

	/** Addition operator */
	public CellPointer cursorAt(int offset) {
		// Offset counts cells, not bytes: offset 2 moves 12 bytes.
		CellPointer atPointer = new CellPointer(this.source, this.position + ((offset) * 6));
		atPointer.cellInfo = this.cellInfo;
		atPointer.inMemory = this.inMemory;

		return atPointer;
	}

	/** Casting back to short* */
	public static TextCursor toPage(final CellPointer pointer) {
		// Gives a plain cursor at the same source and byte position, dropping the cell view.
		return new TextCursor(pointer.source, pointer.position);
	}

}
