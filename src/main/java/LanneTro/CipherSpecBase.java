package LanneTro;

/**
 * Read-only view of named properties plus a row tag.
 */
public interface CipherSpecBase {
  /**
   * Gets the value for the specified property.
   *
   * @param propName
   *          property name
   * @param format
   *          display format
   * @return property value
   */
  public String getProperty(String propName, String format) throws FunctionException;

  /**
   * Returns the row tag.
   *
   * @return String the row tag (null if none).
   */
  public String getRowTag();
  /**
   * Gets the value for the specified property.  The value will
   * be formatted according to the default display format for
   * that property.
   *
   * @param propName
   *          property name
   * @return property value
   */
  public String getProperty(String propName) throws FunctionException;



  /**
   * Returns an array containing the names of all the
   * properties.
   *
   * @return String[] property names
   */
  public String[] getPropertyNames();

}
