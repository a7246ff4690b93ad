package GardeZa;

/**
 * Bridge whose only behaviour is its base class; the no-argument form passes a null column
 * accessor.
 */
public class DefaultBridge extends BridgeBase {
  public DefaultBridge() {
    this(null);
  }
  public DefaultBridge(ColumnMetaDataAccess col) {
    super(col);
  }
}
