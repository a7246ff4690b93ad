package GardeZa;

/**
 * Makes the empty, writable items that statements and schema readers fill with values.
 */
public class ContextFactory {

  /**
   * A new empty item, open for writing.
   */
  public static ConnectionSettings4 newContext() {
    return new BusItemAdapter(new RsbItem(), true);
  }

  public static ConnectionSettings4 create() { return newContext(); }

  /**
   * A new writable item holding a copy of the values of the one given.
   */
  public static ConnectionSettings4 copyContext(ConnectionSettings4 context) throws ApiException2 {
    ConnectionSettings4 copy = newContext();
    copy.copyFrom(context);
    return copy;
  }
}
