package GardeZa;

/**
 * Holds the item list of an expression block, so a rewrite can put a new list in its place.
 */
public class ItemListHolder {
  private CloneableList items = new CloneableList();

  public CloneableList getItems() {
    return items;
  }

  public void setItems(CloneableList items) {
    this.items = items;
  }
}
