package LanneTro;

public class BoundedWrapper extends Schema {
  /**
   * Create a new object with the kind 3.
   */
  public BoundedWrapper(Object owner, Object b) {
    // Kind 3 is fixed for this type.
    super(owner, b, 3);
  }
}
