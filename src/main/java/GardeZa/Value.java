package GardeZa;

/**
 * A value that an expression evaluates to, read as the type its default asks for.
 */
public interface Value {

  /** The shared null value. */
  static TypedValue nullValue() {
    return TypedValue.empty();
  }

  DataType getDataType();

  /** The value as a number, or def when it is null. */
  Object getValue(Integer def) throws Exception;

  boolean getValue(boolean def) throws Exception;

  String getValue(String def);
}
