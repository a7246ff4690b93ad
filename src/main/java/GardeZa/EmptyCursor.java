/*
 * A ResultCursor with no rows: hasNext, isOpen and moveTo always return false, the value getters
 * return null, and getRows gives a new empty array.
 */
package GardeZa;

public class EmptyCursor implements ResultCursor {

	/**
	 * Starts at -1, is replaced by the constructor argument and is set back to -1 by close.
	 */
	private int position=-1;
	
	public EmptyCursor(int i) {
		position=i;
	}
	@Override
	public boolean hasNext() throws Exception {
		return false;
	}

	@Override
	public boolean isOpen() throws Exception {
		return false;
	}

	@Override
	public boolean moveTo(int row) throws Exception {
		return false;
	}

	@Override
	public void close() throws Exception {
		position=-1;
	}

	@Override
	public Column[] getRows() throws Exception {
		return new Column[0];
	}

	@Override
	public Object getObject(int col) throws Exception {
		return null;
	}

	@Override
	public Object getValueAt(int row, int col) throws Exception {
		return null;
	}

	@Override
	public int getRowCount() {
		return 0;
	}

	/**
	 * Reports the stored position, so new EmptyCursor(3) gives 3 until close, then -1.
	 */
	@Override
	public int getColumnCount() {
		return position;
	}


	@Override
	public void setListener(Action2 listener) {
		
		
	}

}
