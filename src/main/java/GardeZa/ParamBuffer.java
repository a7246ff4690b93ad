package GardeZa;

import java.sql.Types;

/**
 * The values of one row of an updatable result set: the edits pending for the row, or the row as
 * read back after an update. Each slot records whether a value was set in it.
 */
class ParamBuffer {
  private final Object[] values;
  private final boolean[] set;

  public ParamBuffer(Object[] values) {
    this.values = values;
    this.set = new boolean[values.length];
  }

  public boolean isSet(int index) {
    return index >= 0 && index < set.length && set[index];
  }

  public void setValue(int index, Object value) {
    values[index] = value;
    set[index] = true;
  }

  /**
   * The value as the SQL type asks (java.sql.Types); -99 gives the value as it is stored.
   */
  public Object getValue(int index, int sqlType) throws ApiException2 {
    Object value = values[index];
    if (value == null || sqlType == -99) {
      return value;
    }
    String text = DataTypeConverter.defaultInstance.format(value);
    if (sqlType == Types.VARCHAR) {
      return text;
    }
    return DataTypeConverter.defaultInstance.convert(text, sqlType, 0);
  }
}
