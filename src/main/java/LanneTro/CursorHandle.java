package LanneTro;

import java.util.ArrayList;

/**
 * Record carrying a cursor's offset, limit and sort order.
 */
public final class CursorHandle extends TypedRecord {

	//////////////////////////////////////////////////////////////////////
	// Public Fields

	/**
	 * The value of the current offset for the query result set.
	 */
	public final int offset;

	/**
	 * The value of the current limit for the query result set.
	 */
	public final int limit;

	/**
	 * The sort order as a list.
	 */
	public final ArrayList<ColumnRef> orderItems;

	//////////////////////////////////////////////////////////////////////
	// Constructors


	/**
	 * Instantiates a new Cursor handle.
	 *
	 * @param offset     the offset
	 * @param limit      the limit
	 * @param orderItems the order items
	 */
	public CursorHandle(int offset, int limit, ArrayList<ColumnRef> orderItems) {
		// Record type tag passed to the base record.
		super((byte) -20);
		this.offset = offset;
		this.limit = limit;
		// The list is stored by reference, so later changes by the caller show through this
		// record.
		this.orderItems = orderItems;
	}
}
