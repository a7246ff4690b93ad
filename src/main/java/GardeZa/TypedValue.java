package GardeZa;

import java.util.Locale;

/**
 * A literal value of a statement with its data type: the SqlValue that expressions evaluate to.
 */
public class TypedValue extends SqlValue implements Value {

  private static final TypedValue EMPTY = new TypedValue(DataType.NULL, "NULL");

  public TypedValue(DataType kind, String s) {
    super(kind, s);
  }

  public TypedValue(DataType kind, String s, Locale loc) {
    super(kind, s, loc);
  }

  public TypedValue(int sqlType, Object value, String format) {
    super(sqlType, value, format);
  }

  protected TypedValue() {
  }

  /** Copies keep this type, as the callers cast the clone of a TypedValue back to it. */
  @Override
  public Object clone() {
    TypedValue copy = new TypedValue();
    copy.copyFrom(this);
    return copy;
  }

  /** The shared null value. */
  public static TypedValue empty() {
    return EMPTY;
  }

  public DataType getDataType() { return getKind(); }

  public int getType() { return getSqlType(); }

  public String getString(String def) { return asString(def); }

  public String toText(String def) { return asString(def); }

  public boolean toBoolean(boolean def) throws Exception { return asBoolean(def); }

  public boolean toBool(boolean def) throws Exception { return asBoolean(def); }

  public Object getValue(Integer def) throws Exception { return asObject(def); }

  public boolean getValue(boolean def) throws Exception { return asBoolean(def); }

  public String getValue(String def) { return asString(def); }

  public Object getRawValue() { return getValue(); }

  public int getTypeCode() { return getSqlType(); }

  public int getSize() { return getSqlType(); }

  public String format(String def) { return asString(def); }

  public String resolveName(String def) { return asString(def); }

  public int intValue(int def) throws Exception { return asInt(def); }

  public int toInt(int def) throws Exception { return asInt(def); }

  public int getIntValue(int def) throws Exception { return asInt(def); }

  public boolean getBoolean(boolean def) throws Exception { return asBoolean(def); }

  public Object getNumber(Double def) throws Exception { return asObject(def); }

  public DateValue2 getDate(CalendarDate def) throws Exception { return asParsedValue((DateValue2) def); }

  public DateValue2 asDate(DateValue2 def) throws Exception { return asParsedValue(def); }
}
