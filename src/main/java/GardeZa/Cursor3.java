package GardeZa;

/**
 * A pointer plus row and column, each stored as a 16-bit value.
 */
class Cursor3
{
	public short column;
	public Cursor2 ref;
	public short row;

	public Cursor3()
	{
		ref = null;
		row = 0;
		column = 0;
	}

	/**
	 * Read order is pointer, then row, then column; it must match the order the cursor was written
	 * in.
	 */
	public Cursor3(MemoryCursor arg_input)
	{
		Cursor2 pointer;
		short rowValue;
		short columnValue;
		pointer = arg_input.readPointer();
		rowValue = arg_input.readShort();
		columnValue = arg_input.readNextShort();
		ref = null;
		row = 0;
		column = 0;
		ref = pointer;
		row = rowValue;
		column = columnValue;
	}

	public Cursor3 copy()
	{
		Cursor3 result;
		result = new Cursor3();
		result.row = row;
		result.column = column;
		// Copies the pointer as well when ref is non-null; a null ref stays
		// null.
		result.ref = ref == null ? null : ref.copy();
		return result;
	}
}
