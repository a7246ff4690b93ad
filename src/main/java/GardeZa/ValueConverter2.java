package GardeZa;

public class ValueConverter2 {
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
}
