package GardeZa;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParsePosition;

/**
 * One typed value with an optional name. The value is converted to match the SQL type when the
 * ColumnValue is built.
 */
public class ColumnValue {

  private int type;
  private Object value;
  private String name;

  public ColumnValue(int type, Object value) {
    this.type = type;
    this.value = convertValue(type, value);
  }

  public ColumnValue(String name, int type, Object value) {
    this.type = type;
    this.value = convertValue(type, value);
    this.name = name;
  }

  /**
   * A named value whose type is set later with setType; the value is kept as given.
   */
  public ColumnValue(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  private Object convertValue(int type, Object value) {
    // Null is stored as null for every type.
    if (value == null) {
      return null;
    }
    switch(type) {

    case Types.VARCHAR:
      if (value.getClass() == String.class) {
        return value;
      }
      return value.toString();

    // Integers and booleans parse to an Integer, and "true" and "false" become 1 and 0. Any other
    // value is kept unchanged instead of failing.
    case Types.TINYINT:
    case Types.BIGINT:
    case Types.INTEGER:
    case Types.SMALLINT:
      try {
        if (value.getClass() == Boolean.class || value.getClass() == Boolean.TYPE) {
          return  (Boolean.class.cast(value).booleanValue() ? 1 : 0);
        }
        // A value that doesn't fit in an int, such as a large BIGINT string, fails here and is
        // kept as given.
        return  Integer.parseInt(value.toString());
      }
      catch (Exception e) { }
      if (value.getClass() == String.class) {
        if (StringUtil2.equalsIgnoreCase("true", value.toString())) {
          return 1;
        }
        if (StringUtil2.equalsIgnoreCase("false", value.toString())) {
          return 0;
        }
      }
      if (value.getClass() == Boolean.class) {
        return  (Boolean.class.cast(value).booleanValue() ? 1 : 0);
      }
      return value;

    case Types.DOUBLE:
      // getClass() never returns a primitive class, so this check never matches and every value is
      // parsed from its string form.
      if (value.getClass() == Double.TYPE) {
        return value;
      }
      try {
        return  Double.parseDouble(value.toString());
      }
      catch (Exception e) {
      }
      // falls through to the decimal conversion

    case Types.DECIMAL:
      if (value.getClass() == Number.class) {
        return value;
      }
      DecimalFormat df = null;

      try {
        df = new DecimalFormat();
        df.setParseBigDecimal(true);
        // ParsePosition(0) parses from the start. On unparsable text parse returns null rather
        // than throwing, so a null result goes on to the fall-through below.
        Number parsed = df.parse(value.toString(), new ParsePosition(0));
        if (parsed != null) {
          return parsed;
        }
      }
      catch (Exception e) {
      }
      // falls through to the time conversion

    case Types.TIME:
      if (value.getClass() == Time.class) {
        return value;
      }
      try {
        return  new Time(Time.parse(value.toString()));
      }
      catch (Exception e) { }
      // falls through to the timestamp conversion

    case Types.DATE:
    case Types.TIMESTAMP:
      if (value.getClass() == Timestamp.class) {
        return value;
      }
      try {
        CalendarDate dt = CalendarDate.parse(value.toString());
        return  new Timestamp(dt.toDate().getTime());
      }
      catch (Exception e) { }
      // When the text isn't a date, the original value is returned unchanged.
      return value;

    case Types.BOOLEAN:
      if (value.getClass() == String.class) {
        if (StringUtil2.equalsIgnoreCase("true", value.toString())) {
          return 1;
        }
        if (StringUtil2.equalsIgnoreCase("false", value.toString())) {
          return 0;
        }
      }
      if (value.getClass() == Boolean.class) {
        return  (Boolean.class.cast(value).booleanValue() ? 1 : 0);
      }
      return value;


    default:
      return value;
    }
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public Object getValue() {
    return value;
  }

  public String getName() {
    return name;
  }

  public void setName(String s) {
    this.name = s;
  }

  public boolean hasName() {
    return (name != null && name.length() > 0);
  }

}
