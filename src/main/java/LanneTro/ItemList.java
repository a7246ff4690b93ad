/*
 * Holds an array of BaseFlagged items, and passes TypedRecord the fixed byte -127.
 */
package LanneTro;

public final class ItemList extends TypedRecord {
    public final BaseFlagged[] items;

    public ItemList(BaseFlagged[] items) {
        super((byte) -127);

		// The caller's array is kept as is, so later changes to it show through items.
		this.items = items;
    }
}
