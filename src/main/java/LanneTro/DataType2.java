package LanneTro;

/**
 * The kind of a bound value, as ColumnValue derives it from the SQL type.
 */
public enum DataType2 {
  UNKNOWN, NULL, STRING, NUMBER, BOOLEAN, DATETIME, BINARY;
}
