package LanneTro;

/**
 * Sizes of the SQL types (java.sql.Types codes): the precision, scale and column size that a
 * column of each type reports, for the metadata built from schema descriptions and drivers.
 */
public class ColumnSizer
{
  /**
   * Gives the precision of a column: the fixed precision of the numeric, boolean and temporal
   * types, and the size itself for character, binary and other types. Decimals take the size
   * up to MAX_DECIMAL_PRECISION, or the default precision when no size is given.
   */
  public static int getPrecision(int sqlType, int size)
  {
    switch (sqlType) {
    case -7:
    case 16:
      return 1;
    case -6:
      return 3;
    case 5:
      return 5;
    case 4:
      return 10;
    case -5:
      return 19;
    case 7:
      return 7;
    case 6:
    case 8:
      return 15;
    case 2:
    case 3:
      return size > 0 ? Math.min(size, SchemaMetadata.MAX_DECIMAL_PRECISION) : SchemaMetadata.DEFAULT_PRECISION;
    case 91:
      return 10;
    case 92:
      return 8;
    case 93:
      return 23;
    }
    return size;
  }

  public static int computePrecision(int sqlType, int size) { return getPrecision(sqlType, size); }

  public static int computeSize(int sqlType, int size) { return getPrecision(sqlType, size); }

  public static int getDisplaySize(int sqlType, int size) { return getPrecision(sqlType, size); }

  /**
   * Gives the column size of a type given no size: the default length for character, binary and
   * other types, the precision for the others. Decimals take the default precision.
   */
  public static int getDisplaySize(int sqlType)
  {
    if (sqlType == 2 || sqlType == 3)
      return SchemaMetadata.DEFAULT_PRECISION;
    return getPrecision(sqlType, SchemaMetadata.DEFAULT_LENGTH);
  }

  public static int lengthFor(int sqlType) { return getDisplaySize(sqlType); }

  /**
   * Gives the default scale of a type: decimals keep DEFAULT_SCALE digits, other types none.
   */
  public static int getScale(int sqlType)
  {
    return (sqlType == 2 || sqlType == 3) ? SchemaMetadata.DEFAULT_SCALE : 0;
  }

  /**
   * Gives the default scale for a precision; the scale never exceeds the precision.
   */
  public static int sizeOf(int precision)
  {
    return Math.min(SchemaMetadata.DEFAULT_SCALE, Math.max(precision, 0));
  }

  /**
   * Reads the size and scale texts of a column into {length, precision, scale}. A missing or
   * unparsable size gives the default length (decimals then take the default precision), and a
   * missing scale the type's default scale.
   */
  public static int[] getDimensions(int sqlType, String sizeText, String scaleText)
  {
    int size = StringUtil.toInt(sizeText, -1);
    int length = size > 0 ? size : SchemaMetadata.DEFAULT_LENGTH;
    int precision = getPrecision(sqlType, length);
    if ((sqlType == 2 || sqlType == 3) && size <= 0)
      precision = SchemaMetadata.DEFAULT_PRECISION;
    int scale = StringUtil.toInt(scaleText, getScale(sqlType));
    return new int[] { length, precision, scale };
  }

  /**
   * Gives the data type name of a column: the type name given in its description, or the
   * engine's name of the type code when none is given.
   */
  public static String getTypeName(int sqlType, String typeName)
  {
    if (StringUtil.isNullOrEmpty(typeName))
      return SchemaMetadata.getTypeName(sqlType);
    return typeName;
  }
}
