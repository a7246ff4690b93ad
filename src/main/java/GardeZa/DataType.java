package GardeZa;

/**
 * The kind of a value in an expression.
 */
public enum DataType {
  NULL,
  STRING,
  NUMBER,
  DATETIME,
  BOOLEAN,
  BINARY,
  UNKNOWN
}
