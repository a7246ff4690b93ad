package LanneTro;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Types;

/**
 * MySQL column types of the remoting server: type names for java.sql.Types types, type codes of
 * type names, and values of the binary protocol.
 */
class TypeNode {
  public static final int DECIMAL = 0;
  public static final int TINY = 1;
  public static final int SHORT = 2;
  public static final int LONG = 3;
  public static final int FLOAT = 4;
  public static final int DOUBLE = 5;
  public static final int NULL = 6;
  public static final int TIMESTAMP = 7;
  public static final int LONGLONG = 8;
  public static final int INT24 = 9;
  public static final int DATE = 10;
  public static final int TIME = 11;
  public static final int DATETIME = 12;
  public static final int YEAR = 13;
  public static final int VARCHAR = 15;
  public static final int BIT = 16;
  public static final int NEWDECIMAL = 246;
  public static final int BLOB = 252;
  public static final int VAR_STRING = 253;
  public static final int STRING = 254;

  /**
   * The MySQL type name of a column of the given java.sql.Types type; with withSize true a
   * positive size follows in parentheses, as in varchar(255).
   */
  public static String typeName(int sqlType, int size, Boolean withSize) {
    String name = baseName(sqlType);
    if (withSize != null && withSize.booleanValue() && size > 0 && takesSize(sqlType)) {
      return name + "(" + size + ")";
    }
    return name;
  }

  public static String getColumnType(int sqlType, int size, Boolean withSize) { return typeName(sqlType, size, withSize); }

  public static String getTypeName(int sqlType, int[] dims) { return typeNameOf(sqlType, dims); }

  /**
   * The MySQL type name of a column of the given java.sql.Types type; dims holds the size and the
   * scale, each appended when positive, as in decimal(10,2).
   */
  public static String typeNameOf(int sqlType, int[] dims) {
    String name = baseName(sqlType);
    if (dims == null || dims.length == 0 || dims[0] <= 0 || !takesSize(sqlType)) {
      return name;
    }
    if (dims.length > 1 && dims[1] > 0) {
      return name + "(" + dims[0] + "," + dims[1] + ")";
    }
    return name + "(" + dims[0] + ")";
  }

  private static boolean takesSize(int sqlType) {
    switch (sqlType) {
      case Types.CHAR:
      case Types.NCHAR:
      case Types.VARCHAR:
      case Types.NVARCHAR:
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.DECIMAL:
      case Types.NUMERIC:
        return true;
      default:
        return false;
    }
  }

  private static String baseName(int sqlType) {
    switch (sqlType) {
      case Types.BIT:
      case Types.BOOLEAN:
        return "bit";
      case Types.TINYINT:
        return "tinyint";
      case Types.SMALLINT:
        return "smallint";
      case Types.INTEGER:
        return "int";
      case Types.BIGINT:
        return "bigint";
      case Types.REAL:
      case Types.FLOAT:
        return "float";
      case Types.DOUBLE:
        return "double";
      case Types.DECIMAL:
      case Types.NUMERIC:
        return "decimal";
      case Types.CHAR:
      case Types.NCHAR:
        return "char";
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
        return "longtext";
      case Types.BINARY:
        return "binary";
      case Types.VARBINARY:
        return "varbinary";
      case Types.LONGVARBINARY:
      case Types.BLOB:
        return "longblob";
      case Types.DATE:
        return "date";
      case Types.TIME:
      case Types.TIME_WITH_TIMEZONE:
        return "time";
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return "datetime";
      default:
        return "varchar";
    }
  }

  /**
   * The MySQL type code of a type name, such as VARCHAR or varchar(255) (the part in
   * parentheses and a trailing UNSIGNED are ignored); an unknown or empty name gives VAR_STRING.
   */
  public static int typeCodeOf(String typeName) {
    if (typeName == null) {
      return VAR_STRING;
    }
    String name = typeName.trim().toLowerCase();
    int paren = name.indexOf('(');
    if (paren >= 0) {
      name = name.substring(0, paren).trim();
    }
    int space = name.indexOf(' ');
    if (space >= 0) {
      name = name.substring(0, space);
    }
    if (name.equals("bit") || name.equals("bool") || name.equals("boolean")) return BIT;
    if (name.equals("tinyint")) return TINY;
    if (name.equals("smallint")) return SHORT;
    if (name.equals("mediumint")) return INT24;
    if (name.equals("int") || name.equals("integer")) return LONG;
    if (name.equals("bigint")) return LONGLONG;
    if (name.equals("float") || name.equals("real")) return FLOAT;
    if (name.equals("double")) return DOUBLE;
    if (name.equals("decimal") || name.equals("numeric")) return NEWDECIMAL;
    if (name.equals("date")) return DATE;
    if (name.equals("time")) return TIME;
    if (name.equals("datetime")) return DATETIME;
    if (name.equals("timestamp")) return TIMESTAMP;
    if (name.equals("year")) return YEAR;
    if (name.equals("char") || name.equals("binary")) return STRING;
    if (name.endsWith("blob") || name.endsWith("text")) return BLOB;
    return VAR_STRING;
  }

  /**
   * A value held as text in a row, as the text protocol sends it for a column of the given MySQL
   * type: booleans of BIT and TINY columns become 1 and 0, other values are sent unchanged.
   */
  public static String formatValue(int type, String value) {
    if (value == null) {
      return null;
    }
    if (type == BIT || type == TINY) {
      if (value.equalsIgnoreCase("true")) return "1";
      if (value.equalsIgnoreCase("false")) return "0";
    }
    return value;
  }

  /**
   * Reads one parameter value of a COM_STMT_EXECUTE packet in the binary protocol: integers and
   * floating point numbers little-endian, dates and times as a length byte and their parts
   * (returned as text), everything else as a length-encoded string.
   */
  public static Object readValue(int type, AbstractOutputStream reader, Charset charset) throws IOException {
    switch (type) {
      case NULL:
        return null;
      case TINY:
        return Integer.valueOf((byte) reader.readByte());
      case SHORT:
      case YEAR:
        return Integer.valueOf((short) reader.readInt16());
      case LONG:
      case INT24:
        return Integer.valueOf(reader.readInt32());
      case LONGLONG:
        return Long.valueOf(readLong(reader));
      case FLOAT:
        return Float.valueOf(Float.intBitsToFloat(reader.readInt32()));
      case DOUBLE:
        return Double.valueOf(Double.longBitsToDouble(readLong(reader)));
      case DATE:
      case DATETIME:
      case TIMESTAMP: {
        int length = reader.readByte();
        int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0, micros = 0;
        if (length >= 4) {
          year = reader.readInt16();
          month = reader.readByte();
          day = reader.readByte();
        }
        if (length >= 7) {
          hour = reader.readByte();
          minute = reader.readByte();
          second = reader.readByte();
        }
        if (length >= 11) {
          micros = reader.readInt32();
        }
        String date = pad(year, 4) + "-" + pad(month, 2) + "-" + pad(day, 2);
        if (type == DATE) {
          return date;
        }
        String text = date + " " + pad(hour, 2) + ":" + pad(minute, 2) + ":" + pad(second, 2);
        return micros > 0 ? text + "." + pad(micros, 6) : text;
      }
      case TIME: {
        int length = reader.readByte();
        boolean negative = false;
        int days = 0, hour = 0, minute = 0, second = 0, micros = 0;
        if (length >= 8) {
          negative = reader.readByte() == 1;
          days = reader.readInt32();
          hour = reader.readByte();
          minute = reader.readByte();
          second = reader.readByte();
        }
        if (length >= 12) {
          micros = reader.readInt32();
        }
        String text = (negative ? "-" : "") + pad(days * 24 + hour, 2) + ":" + pad(minute, 2) + ":" + pad(second, 2);
        return micros > 0 ? text + "." + pad(micros, 6) : text;
      }
      default: {
        long length = readLengthEncoded(reader);
        byte[] bytes = reader.readBytes((int) length);
        return new String(bytes, charset);
      }
    }
  }

  /**
   * A length-encoded integer: one byte below 0xfb, else 0xfc, 0xfd or 0xfe followed by 2, 3 or 8
   * bytes little-endian.
   */
  private static long readLengthEncoded(AbstractOutputStream reader) throws IOException {
    int first = reader.readByte();
    switch (first) {
      case 0xfc:
        return reader.readInt16();
      case 0xfd:
        return reader.readInt24();
      case 0xfe:
        return readLong(reader);
      default:
        return first;
    }
  }

  private static long readLong(AbstractOutputStream reader) throws IOException {
    long low = reader.readInt32() & 0xFFFFFFFFL;
    long high = reader.readInt32() & 0xFFFFFFFFL;
    return (high << 32) | low;
  }

  private static String pad(int value, int width) {
    String s = String.valueOf(value);
    while (s.length() < width) {
      s = "0" + s;
    }
    return s;
  }
}
