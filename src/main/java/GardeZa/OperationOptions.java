package GardeZa;

/**
 * Options of a cache table operation. mode holds the bit flags of the destructive steps the
 * operation may take before it writes: flag 1 lets it drop or truncate the existing table.
 */
public class OperationOptions implements Cloneable {

  public int mode = 0;

  public boolean allowsDrop(int flag) {
    return (mode & flag) > 0;
  }

  public boolean allowsTruncate(int flag) {
    return (mode & flag) > 0;
  }

  @Override
  public OperationOptions clone() {
    OperationOptions copy = new OperationOptions();
    copy.mode = mode;
    return copy;
  }
}
