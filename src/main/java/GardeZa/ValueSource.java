package GardeZa;

/**
 * A rowset the server writes to its client: the columns it describes and its rows, read one at a time.
 */
interface ValueSource
{
	/** Moves to the next row; false when there is none. */
	boolean getTimestamp() throws CodecException;

	/** The value of a column of the current row, counted from 0. */
	Object codeToByte(int columnIndex) throws CodecException;

	/** The table the rows come from. */
	TableRef getBuffer() throws CodecException;

	/** The columns of the rowset. */
	ColumnBinding[] getListener() throws CodecException;
}
