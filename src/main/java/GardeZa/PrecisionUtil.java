package GardeZa;

/**
 * Sizes of the SQL types (java.sql.Types codes): the precision, scale and column size that a
 * column of each type reports, for the metadata built from schema descriptions and drivers.
 */
public class PrecisionUtil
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
      return size > 0 ? Math.min(size, NameNormalizer.MAX_DECIMAL_PRECISION) : NameNormalizer.DEFAULT_SCALE;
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

  public static int precisionFor(int sqlType, int size) { return getPrecision(sqlType, size); }

  public static int getColumnSize(int sqlType, int size) { return getPrecision(sqlType, size); }

  /**
   * Gives the precision of a column given no size; character types take the default size.
   */
  public static int getPrecision(int sqlType)
  {
    return getPrecision(sqlType, NameNormalizer.DEFAULT_SIZE);
  }

  /**
   * Gives the column size of a type given no size: the default size for character, binary and
   * other types, the precision for the others. Decimals take the default precision.
   */
  public static int getDataSize(int sqlType)
  {
    if (sqlType == 2 || sqlType == 3)
      return NameNormalizer.DEFAULT_SCALE;
    return getPrecision(sqlType);
  }

  /**
   * Gives the default scale of a type: decimals keep DEFAULT_DECIMAL_SCALE digits, other types
   * none.
   */
  public static int getScale(int sqlType)
  {
    return (sqlType == 2 || sqlType == 3) ? NameNormalizer.DEFAULT_DECIMAL_SCALE : 0;
  }

  /**
   * Gives the default scale for a precision; the scale never exceeds the precision.
   */
  public static int defaultScale(int precision)
  {
    return Math.min(NameNormalizer.DEFAULT_DECIMAL_SCALE, Math.max(precision, 0));
  }

  /**
   * Reads the size and scale texts of a column into {length, precision, scale}. A missing or
   * unparsable size gives the default size (decimals then take the default precision), and a
   * missing scale the type's default scale.
   */
  public static int[] parseSizes(int sqlType, String sizeText, String scaleText)
  {
    int size = StringUtil.toInt(sizeText, -1);
    int length = size > 0 ? size : NameNormalizer.DEFAULT_SIZE;
    int precision = getPrecision(sqlType, size > 0 ? size : length);
    if ((sqlType == 2 || sqlType == 3) && size <= 0)
      precision = NameNormalizer.DEFAULT_SCALE;
    int scale = StringUtil.toInt(scaleText, getScale(sqlType));
    return new int[] { length, precision, scale };
  }

  /**
   * Gives the engine's name of a type code ("int", "string", "datetime" and so on), or
   * defaultName when the code has none of its own.
   */
  public static String getJavaTypeName(int sqlType, String defaultName)
  {
    String name = NameNormalizer.javaTypeNameFor(sqlType);
    // javaTypeNameFor answers "string" for every code it does not list; only VARCHAR is a string.
    if (sqlType != 12 && "string".equals(name))
      return defaultName;
    return name;
  }

  public static String orDefault(int sqlType, String defaultName) { return getJavaTypeName(sqlType, defaultName); }

  /**
   * Gives the data type name of a column: the type name given in its description, or the
   * engine's name of the type code when none is given.
   */
  public static String describeType(int sqlType, String typeName)
  {
    if (StringUtil.isNullOrEmpty(typeName))
      return getJavaTypeName(sqlType, "string");
    return typeName;
  }
}
