package GardeZa;

/**
 * Subclass of {@link BaseAdapter} that adds no behavior of its own.
 */
public class DefaultTransport extends BaseAdapter {
  /**
   * Null options are passed to BaseAdapter unchanged.
   */
  public DefaultTransport() {
    this(null);
  }

  public DefaultTransport(ConnectionOptions options) {
    super(options);
  }
}
