package GardeZa;

/**
 * Base of the cursor contexts; keeps the parent cursor a context is built with, which may be null.
 */
public abstract class CursorContext {
  protected ExtendedCursor parent;

  protected CursorContext(ExtendedCursor parent) {
    this.parent = parent;
  }
}
