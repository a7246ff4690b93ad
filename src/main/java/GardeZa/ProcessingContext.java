/*
 * Holds a fixed id and a list of NamedEntity items; the one-argument constructor starts with a new
 * empty list.
 */
package GardeZa;

public class ProcessingContext {
  public static final int FLAG_ONE = 1;
  public static final int FLAG_TWO = 2;

  private final int id;
  private final CloneableList<NamedEntity> items;

  public ProcessingContext(int id) {
    this(id, new CloneableList<>());
  }

  public ProcessingContext(int id, CloneableList<NamedEntity> items) {
    this.id = id;
    this.items = items;
  }

  public int getId() {
    return this.id;
  }

  /**
   * Returns the list itself, so changes a caller makes are seen by this context.
   */
  public CloneableList<NamedEntity> getItems() {
    return this.items;
  }
}
