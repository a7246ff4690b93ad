/*
 * Wraps a source cursor and passes each source row through a listener that can keep it, drop it or
 * replace it with several rows. isOpen does the advancing. It first serves queued replacement
 * rows, then reads source rows into a shared holder and calls onEnd. It then checks holder.rows:
 * null keeps the row, an empty array drops it, and anything else is queued. getRows calls onBegin
 * once, so the listener can set output columns before any row is read.
 */
package GardeZa;

class RowIterator implements ResultCursor {

	private ParsedStatement settings;
	private ValueStreamListener builder;
	private StreamMetadata holder;
	private ResultCursor source;
	private Column[] columns;
	private ObjectArrayHolder[] rows;
	private ObjectArrayHolder currentRow;
	private int rowIndex;
	/**
	 * This single array is reused for every source row, so a kept row's values are overwritten by
	 * the next read.
	 */
	private Object[] rowBuffer;

	public RowIterator(ValueStreamListener builder, ParsedStatement settings, ResultCursor source) throws Exception {
		this.settings = settings;
		this.builder = builder;
		this.source = source;
		this.holder = new StreamMetadata(this.settings, this.source.getRows());
		this.rowBuffer = new Object[this.source.getRows().length];
	}

	@Override
	public boolean hasNext() throws Exception {
		// isOpen is the advancing call here; hasNext and moveTo always report false.
		return false;
	}

	@Override
	public boolean isOpen() throws Exception {
		// Queued replacements are served one per call before the source moves; running past the
		// last one clears the queue and falls through to the source.
		currentRow = null;
		if (rows != null) {
			rowIndex++;
			if (rowIndex >= rows.length) {
				rows = null;
				rowIndex = -1;
			} else {
				currentRow = rows[rowIndex];
				return true;
			}
		}
		while (source.isOpen()) {
			if (holder.row == null) {
				holder.row = new ObjectArrayHolder(readRowValues());
			} else {
				holder.row.values = readRowValues();
			}
			// holder.rows is cleared before each onEnd, so a value left from the previous row is
			// not taken as this row's replacement.
			holder.rows = null;
			builder.onEnd(holder);
			if (holder.rows == null) {
				currentRow = holder.row;
				return true;
			} else {
				// an empty replacement drops the row, so move on to the next one
				if (holder.rows.length == 0) {
					// Read on from the source until a row is kept or replaced.
					continue;
				} else {
					// If onEnd supplies three rows, this call returns the first, and the next two
					// calls return the rest before another source row is read.
					rows = holder.rows;
					rowIndex = 0;
					currentRow = rows[0];
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean moveTo(int rowno) throws Exception {
		return false;
	}

	@Override
	public void close() throws Exception {
		source.close();
	}

	@Override
	public Column[] getRows() throws Exception {
		if (columns == null) {
			builder.onBegin(holder);
			columns = holder.outputColumns == null ? source.getRows() : holder.outputColumns;
		}
		return columns;
	}

	@Override
	public Object getObject(int index) throws Exception {
		return currentRow.values[index];
	}

	@Override
	public Object getValueAt(int column, int type) throws Exception {
		throw new Exception("Transform does not support getting value with specified type");
	}

	@Override
	public int getRowCount() {
		try {
			// Reports the length of the column array from getRows, or 0 if getRows throws.
			return getRows().length;
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	public int getColumnCount() {
		return source.getColumnCount();
	}

	@Override
	public void setListener(Action2 value) {
	}

	private Object[] readRowValues() throws Exception {
		int size = rowBuffer.length;
		for (int i = 0; i < size; i++) {
			rowBuffer[i] = source.getObject(i);
		}
		return rowBuffer;
	}

}
