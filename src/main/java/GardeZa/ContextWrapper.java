/*
 * Cursor context whose no-argument constructor passes a null parent.
 */
package GardeZa;

public class ContextWrapper extends CursorContext {
  public ContextWrapper() {
    this(null);
  }

  public ContextWrapper(ExtendedCursor parent) {
    super(parent);
  }

}
