package GardeZa;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ValueConverter2 {
  /** The zone in which DATETIMEOFFSET values (kept in UTC) are converted. */
  public static final TimeZone BASE_TIME_ZONE = TimeZone.getTimeZone("UTC");
  /**
   * Maps a java.sql.Types code to a column value; any code not tested below falls through to a
   * varchar of half the given length.
   */
  public static ColumnValue2 toColumnValue(int type, long serverVersion, int length, byte precision, byte scale, boolean nullable) {
    if (12 == type) {
      // Lengths above 4000 switch to a long varchar instead of a sized varchar.
      return length > 4000 ? ColumnValue2.longVarchar(null) : ColumnValue2.varchar((short) length,
          null);
    } else if (4 == type) {
      // Nullable columns get the length-carrying N variant; non-nullable ones share the fixed
      // constant.
      return nullable ? ColumnValue2.intN((short)4) : ColumnValue2.INT;
    } else if (-5 == type) {
      return nullable ? ColumnValue2.intN((short)8) : ColumnValue2.BIGINT;
    } else if (16 == type) {
      return nullable ? ColumnValue2.bitN(Boolean.valueOf(false)) : ColumnValue2.BIT;
    } else if (6 == type) {
      return nullable ? ColumnValue2.floatN((byte)24) : ColumnValue2.REAL;
    } else if (8 == type) {
      return nullable ? ColumnValue2.floatN((byte)38) : ColumnValue2.FLOAT;
    } else if (3 == type) {
      // Decimal ignores nullable and always carries the given precision and scale.
      return ColumnValue2.decimal(precision, scale);
    } else if (93 != type && 91 != type) {
      // Time maps to timeN only when serverVersion is at least 50334323, otherwise to an 8-byte
      // datetimeN. Unknown codes halve length, so 100 becomes varchar(50).
      return 92 == type ? (serverVersion >= 50334323L ? ColumnValue2.timeN(scale) : ColumnValue2.dateTimeN((short)8)) : ColumnValue2.varchar((short) (length / 2), null);
    } else {
      // Reached only for codes 93 and 91, which share the same datetime mapping.
      return nullable ? ColumnValue2.dateTime2N((short)7) : ColumnValue2.DATETIME;
    }
  }

  /**
   * Returns the wire type name for a signed type byte; any byte not listed throws SqlException
   * with code 20.
   */
  public static String typeName(byte type) throws CodecException {
    switch(type) {
      case -91:
        return "BIGVARBINTYPE";
      case -89:
        return "BIGVARCHRTYPE";
      case -83:
        return "BIGBINARYTYPE";
      case -81:
        return "BIGCHARTYPE";
      case -25:
        return "NVARCHARTYPE";
      case -17:
        return "NCHARTYPE";
      case -16:
        return "UDTTYPE";
      case -15:
        return "XMLTYPE";
      case 31:
        return "NULLTYPE";
      case 34:
        return "IMAGETYPE";
      case 35:
        return "TEXTTYPE";
      case 36:
        return "GUIDTYPE";
      case 37:
        return "VARBINARYTYPE";
      case 38:
        return "INTNTYPE";
      case 39:
        return "VARCHARTYPE";
      case 40:
        return "DATENTYPE";
      case 41:
        return "TIMENTYPE";
      case 42:
        return "DATETIME2NTYPE";
      case 43:
        return "DATETIMEOFFSETNTYPE";
      case 45:
        return "BINARYTYPE";
      case 47:
        return "CHARTYPE";
      case 48:
        return "INT1TYPE";
      case 50:
        return "BITTYPE";
      case 52:
        return "INT2TYPE";
      case 55:
        return "DECIMALTYPE";
      case 56:
        return "INT4TYPE";
      case 58:
        return "DATETIM4TYPE";
      case 59:
        return "FLT4TYPE";
      case 60:
        return "MONEYTYPE";
      case 61:
        return "DATETIMETYPE";
      case 62:
        return "FLT8TYPE";
      case 63:
        return "NUMERICTYPE";
      case 98:
        return "SSVARIANTTYPE";
      case 99:
        return "NTEXTTYPE";
      case 104:
        return "BITNTYPE";
      case 106:
        return "DECIMALNTYPE";
      case 108:
        return "NUMERICNTYPE";
      case 109:
        return "FLTNTYPE";
      case 110:
        return "MONEYNTYPE";
      case 111:
        return "DATETIMNTYPE";
      case 122:
        return "MONEY4TYPE";
      case 127:
        return "INT8TYPE";
      default:
        throw new CodecException(20, ErrorMessages.invalidTypeMessage(type));
    }
  }

  /**
   * Reads count bytes at offset as an unsigned number: least significant byte first for TDS
   * versions above 5, most significant first for the legacy versions.
   */
  private static long readNumber(byte[] b, int offset, int count, boolean littleEndian) {
    long value = 0L;
    for (int i = 0; i < count; i++) {
      int index = littleEndian ? offset + count - 1 - i : offset + i;
      value = (value << 8) | (b[index] & 0xffL);
    }
    return value;
  }

  /** A calendar in the zone at the given day (days after 0001-01-01) and nanoseconds of the day. */
  private static Calendar toCalendar(long days, long nanos, TimeZone zone) {
    LocalDate date = LocalDate.of(1, 1, 1).plusDays(days);
    GregorianCalendar cal = new GregorianCalendar(zone);
    cal.setGregorianChange(new java.util.Date(Long.MIN_VALUE));
    cal.clear();
    cal.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    cal.set(Calendar.MILLISECOND, (int) (nanos / 1000000L));
    return cal;
  }

  private static final long DAYS_TO_1900 = LocalDate.of(1900, 1, 1).toEpochDay() - LocalDate.of(1, 1, 1).toEpochDay();

  /** DATETIME: signed days after 1900-01-01, then three-hundredths of a second of the day. */
  public static Calendar toDatetime(byte[] b, long tdsVer) {
    boolean le = tdsVer > 5L;
    int days = (int) readNumber(b, 0, 4, le);
    long ticks = readNumber(b, 4, 4, le);
    return toCalendar(DAYS_TO_1900 + days, (ticks * 10L + 1L) / 3L * 1000000L, TimeZone.getDefault());
  }

  /** SMALLDATETIME: days after 1900-01-01, then minutes of the day. */
  public static Calendar toSmallDatetime(byte[] b, long tdsVer) {
    boolean le = tdsVer > 5L;
    long days = readNumber(b, 0, 2, le);
    long minutes = readNumber(b, 2, 2, le);
    return toCalendar(DAYS_TO_1900 + days, minutes * 60L * 1000000000L, TimeZone.getDefault());
  }

  /** DATE: three bytes of days after 0001-01-01. */
  public static Calendar toDate(byte[] b) {
    return toCalendar(readNumber(b, 0, 3, true), 0L, TimeZone.getDefault());
  }

  private static long toNanos(byte[] b, int count, short scale) {
    long units = readNumber(b, 0, count, true);
    for (int i = scale; i < 9; i++)
      units *= 10L;
    return units;
  }

  /** TIME(scale): units of 10^-scale seconds after midnight, on 1970-01-01. */
  public static Calendar toTime(byte[] b, short scale) {
    return toCalendar(LocalDate.of(1970, 1, 1).toEpochDay() - LocalDate.of(1, 1, 1).toEpochDay(),
        toNanos(b, b.length, scale), TimeZone.getDefault());
  }

  /** DATETIME2(scale): the time part as in TIME, then three bytes of days after 0001-01-01. */
  public static Calendar toDatetime2(byte[] b, short scale, TimeZone zone) {
    int timeLength = b.length - 3;
    return toCalendar(readNumber(b, timeLength, 3, true), toNanos(b, timeLength, scale), zone);
  }

  /** UNIQUEIDENTIFIER: the first three groups are stored least significant byte first. */
  public static String toGuid(byte[] b) {
    StringBuilder sb = new StringBuilder(36);
    int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
    for (int i = 0; i < order.length; i++) {
      if (order[i] < 0) {
        sb.append('-');
        continue;
      }
      sb.append(Character.toUpperCase(Character.forDigit((b[order[i]] >> 4) & 0xf, 16)));
      sb.append(Character.toUpperCase(Character.forDigit(b[order[i]] & 0xf, 16)));
    }
    return sb.toString();
  }

  // Writing values: the inverse of the readers above, little-endian as TDS 7 and later send them.

  public static int toInt(Object value) {
    if (value instanceof Number)
      return ((Number) value).intValue();
    if (value instanceof Boolean)
      return ((Boolean) value).booleanValue() ? 1 : 0;
    return new java.math.BigDecimal(value.toString().trim()).intValue();
  }

  public static long toLong(Object value) {
    if (value instanceof Number)
      return ((Number) value).longValue();
    if (value instanceof Boolean)
      return ((Boolean) value).booleanValue() ? 1L : 0L;
    return new java.math.BigDecimal(value.toString().trim()).longValue();
  }

  public static double toDouble(Object value) {
    if (value instanceof Number)
      return ((Number) value).doubleValue();
    if (value instanceof Boolean)
      return ((Boolean) value).booleanValue() ? 1.0 : 0.0;
    return Double.parseDouble(value.toString().trim());
  }

  /** true, false, or a number (non-zero is true). */
  public static boolean toBoolean(Object value) {
    if (value instanceof Boolean)
      return ((Boolean) value).booleanValue();
    if (value instanceof Number)
      return ((Number) value).doubleValue() != 0;
    String s = value.toString().trim();
    if ("true".equalsIgnoreCase(s))
      return true;
    if ("false".equalsIgnoreCase(s))
      return false;
    return new java.math.BigDecimal(s).signum() != 0;
  }

  public static String toStringValue(Object value) {
    if (value instanceof String)
      return (String) value;
    return String.valueOf(value);
  }

  /** A byte array as it is; anything else is taken as text and sent as its UTF-8 bytes. */
  public static byte[] toBytes(Object value) {
    if (value instanceof byte[])
      return (byte[]) value;
    return value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  /** A date, calendar, epoch milliseconds, or text in JDBC escape form (yyyy-mm-dd[ hh:mm:ss[.f]], hh:mm:ss). */
  public static java.util.Date toDate(Object value) {
    if (value instanceof java.util.Date)
      return (java.util.Date) value;
    if (value instanceof Calendar)
      return ((Calendar) value).getTime();
    if (value instanceof Number)
      return new java.util.Date(((Number) value).longValue());
    String s = value.toString().trim();
    if (s.indexOf(':') < 0)
      return java.sql.Date.valueOf(s);
    if (s.indexOf('-') < 0)
      return java.sql.Time.valueOf(s);
    return java.sql.Timestamp.valueOf(s);
  }

  /** UNIQUEIDENTIFIER: the text form (or a UUID) in the byte order toGuid reads. */
  public static byte[] toGuidBytes(Object value) {
    if (value instanceof byte[])
      return (byte[]) value;
    String hex = value.toString().trim().replace("-", "").replace("{", "").replace("}", "");
    if (hex.length() != 32)
      throw new IllegalArgumentException("Invalid GUID: " + value);
    int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
    byte[] b = new byte[16];
    for (int i = 0; i < 16; i++)
      b[order[i]] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
    return b;
  }

  private static final long MILLIS_PER_DAY = 86400000L;
  private static final long MILLIS_TO_1900 = LocalDate.of(1900, 1, 1).toEpochDay() * MILLIS_PER_DAY;
  private static final long DAYS_1753_TO_1900 = LocalDate.of(1900, 1, 1).toEpochDay() - LocalDate.of(1753, 1, 1).toEpochDay();
  private static final long DAYS_TO_10000 = LocalDate.of(10000, 1, 1).toEpochDay() - LocalDate.of(1, 1, 1).toEpochDay();

  /** Milliseconds after 1900-01-01 00:00 in the default zone, the zone the readers use. */
  private static long localMillisSince1900(java.util.Date date) {
    long t = date.getTime();
    return t + TimeZone.getDefault().getOffset(t) - MILLIS_TO_1900;
  }

  /** SMALLDATETIME minutes after 1900-01-01, rounded to the nearest minute. */
  private static long smallDateTimeMinutes(java.util.Date date) {
    return Math.floorDiv(localMillisSince1900(date) + 30000L, 60000L);
  }

  /** DATETIME three-hundredths of a second after 1900-01-01, rounded. */
  private static long dateTimeTicks(java.util.Date date) {
    return Math.floorDiv(localMillisSince1900(date) * 3L + 5L, 10L);
  }

  /** Days after 0001-01-01 in the default zone. */
  private static long daysSinceYear1(java.util.Date date) {
    return Math.floorDiv(localMillisSince1900(date), MILLIS_PER_DAY) + DAYS_TO_1900;
  }

  private static void putNumber(byte[] b, int offset, int count, long value) {
    for (int i = 0; i < count; i++)
      b[offset + i] = (byte) (value >>> (8 * i));
  }

  /** A date SMALLDATETIME cannot hold (before 1900-01-01, after 2079-06-06, or the zero date). */
  public static boolean isZeroSmallDateTime(java.util.Date date) {
    long days = Math.floorDiv(smallDateTimeMinutes(date), 1440L);
    return days < 0 || days > 0xFFFF;
  }

  public static byte[] toSmallDateTimeBytes(java.util.Date date) {
    long minutes = smallDateTimeMinutes(date);
    byte[] b = new byte[4];
    putNumber(b, 0, 2, Math.floorDiv(minutes, 1440L));
    putNumber(b, 2, 2, Math.floorMod(minutes, 1440L));
    return b;
  }

  /** A date DATETIME cannot hold (before 1753-01-01, after 9999-12-31, or the zero date). */
  public static boolean isZeroDateTime(java.util.Date date) {
    long days = Math.floorDiv(dateTimeTicks(date), 300L * 86400L);
    return days < -DAYS_1753_TO_1900 || days + DAYS_TO_1900 >= DAYS_TO_10000;
  }

  public static byte[] toDateTimeBytes(java.util.Date date) {
    long ticks = dateTimeTicks(date);
    byte[] b = new byte[8];
    putNumber(b, 0, 4, Math.floorDiv(ticks, 300L * 86400L));
    putNumber(b, 4, 4, Math.floorMod(ticks, 300L * 86400L));
    return b;
  }

  /** A date DATE cannot hold (before 0001-01-01, after 9999-12-31, or the zero date). */
  public static boolean isZeroDate(java.util.Date date) {
    long days = daysSinceYear1(date);
    return days < 0 || days >= DAYS_TO_10000;
  }

  /** DATE: three bytes of days after 0001-01-01. */
  public static byte[] toDateBytes(java.util.Date date) {
    byte[] b = new byte[3];
    putNumber(b, 0, 3, daysSinceYear1(date));
    return b;
  }

  /** TIME(scale): units of 10^-scale seconds after midnight, in 3 (scale 0-2), 4 (3-4) or 5 bytes. */
  public static byte[] toTimeBytes(java.util.Date date, short scale) {
    long nanos = Math.floorMod(localMillisSince1900(date), MILLIS_PER_DAY) * 1000000L;
    for (int i = scale; i < 9; i++)
      nanos /= 10L;
    byte[] b = new byte[scale <= 2 ? 3 : scale <= 4 ? 4 : 5];
    putNumber(b, 0, b.length, nanos);
    return b;
  }
}
