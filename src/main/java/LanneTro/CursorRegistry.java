package LanneTro;

import java.util.Vector;

/**
 * Keeps a list of cursors and finds them by their id.
 */
class CursorRegistry 
{
	private Vector<Cursor2> items = new Vector<Cursor2>();

    /**
     * Constructs a <code>CursorRegistry</code> instance.
     */
    public CursorRegistry() { }

	/**
	 * Adds a new item to the set of registered cursors.
	 */
	public void addItem(Cursor2 cursor)
	{
		items.add(cursor);
	}

	/**
	 * Attempts to find the cursor registered under the specified ID.
	 */
	public Cursor2 findById(int cursId)
	{
		for (Cursor2 cursor : items)
		{
			if (cursor.getCursorId() == cursId)
				return cursor;
		}

		return null;
	}
	
	/**
	 * Closes all registered cursors.
	 */
	public void closeAll() throws ProtocolException
	{
		// A close that throws stops the loop, leaving the remaining cursors open.
		for (Cursor2 cursor : items)
         cursor.close();
	}
}
