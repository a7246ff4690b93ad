package LanneTro;

/**
 * A statement or executor that may hang below another one; the walk up the parents ends at the
 * root.
 */
public interface ConnectionProperties2 {
  ConnectionProperties2 getParent();
}
