package GardeZa;

/**
 * Node of a linked list whose links are stored in a memory block, or kept
 * in the node itself when no block is given.
 **/
class TableNode2
{
	/**
	 * When table is null, links are kept in fallback instead of in the block.
	 */
	private MemoryBlock table;

	public int index;

	private TableNode2 fallback;


	public TableNode2(MemoryBlock table, int index)
		{ this.table = table; this.index = index; }


	/**
	 * Index -1 marks a node with no table slot; next and setNext then use the in-memory fallback
	 * link.
	 */
	public TableNode2()
		{ index = -1; }


	/**
	 * Returns the next node. A stored link of zero means there is none.
	 * @return The next node or null.
	 **/
	public TableNode2 next()
	{
		if (table == null)
		{
			return fallback;
		}

		long nextIndex = table.readLong(index);

		// Slot 0 cannot be a link target, since a stored 0 means end of list.
		return nextIndex == 0 ? null : new TableNode2(table, (int) nextIndex);
	}


	public void setNext(TableNode2 nx)
	{
		if (table == null)
		{
			fallback = nx;
		}
		else
		{
			// A null successor is stored as 0, the end-of-list marker read by next.
			table.writeLong(index, nx == null ? 0 : nx.index);
		}
	}


	public static Cursor2 toCursor(TableNode2 nx)
		{ return new Cursor2(nx.table, nx.index); }
}
