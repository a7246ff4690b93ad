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
  public default String getProperty(String propName, String format) throws FunctionException { return getProperty(propName); }

  /**
   * Returns the row tag.
   *
   * @return String the row tag (null if none).
   */
  public default String getRowTag() { return getName(); }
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

  /**
   * Sets the value of the specified property and returns the value kept.
   */
  public String setProperty(String propName, String value) throws FunctionException;

  /**
   * The name the properties are registered under.
   */
  public String getName();

  // The names callers use for the members above.
  public default String getAttr(String propName) throws FunctionException { return getProperty(propName); }
  public default String setAttr(String propName, String value) throws FunctionException { return setProperty(propName, value); }
  public default String[] getAttrNames() { return getPropertyNames(); }
}
