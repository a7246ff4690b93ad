package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * ItemList provides methods for selecting
 * item from list, counting items and
 * adding new item to the list.
 *
 */
class ItemList {
    private List<SqlStatementBuilder> items = new ArrayList<SqlStatementBuilder>();
    public SqlStatementBuilder current = null;

    public ItemList() {
    }

    public int count() {
        return items.size();
    }

    public SqlStatementBuilder itemAt(int position) {
        return items.get(position);
    }

    /**
     * Creates an item, appends it and returns it for filling in.
     */
    public SqlStatementBuilder addItem() {
        SqlStatementBuilder newItem = new SqlStatementBuilder();
        items.add(newItem);
        return newItem;
    }
}
