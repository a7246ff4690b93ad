package GardeZa;

/**
 * Base of the transports; keeps the connection options a transport is built with, which may be null.
 */
public abstract class BaseAdapter {
  protected ConnectionOptions options;

  protected BaseAdapter(ConnectionOptions options) {
    this.options = options;
  }
}
