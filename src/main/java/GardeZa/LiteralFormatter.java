package GardeZa;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Rewrites literals compared against columns or used as projections, so number strings match the
 * connection's locale.
 */
class LiteralFormatter extends QueryVisitor {
  private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  private AbstractCsvConnection connection;

  LiteralFormatter(AbstractCsvConnection conn) {
    connection = conn;
  }

  @Override
  protected NamedEntity rewriteProjection(NamedEntity proj) throws Exception {
    // Only projections in the COLUMNS clause that carry an outer value are converted.
    if (currentClause == Clause.COLUMNS && proj instanceof TypedFunctionItem) {
      TypedFunctionItem call = (TypedFunctionItem) proj;
      if (call.getOuter() != null) {
        AbstractItem field = convertLiteral(call, null);
        return (NamedEntity) field;
      }
    }
    return super.rewriteProjection(proj);
  }

  @Override
  protected BaseExpression rewriteCondition(BaseExpression cond) throws Exception {
    if (cond instanceof ComparisonExpression) {
      final ComparisonExpression rel = (ComparisonExpression) cond;
      AbstractItem lhs = rel.getLeft();
      AbstractItem rhs = rel.getRight();
      // Literal left operands are rebuilt as typed references: null stays null, numbers become
      // NUMBER, Booleans BOOLEAN, everything else STRING.
      if (SourceUtil.isLiteral(lhs)) {
        CellReference ref = (CellReference) lhs;
        if (ref != null) {
          TypedValue src = ref.getLiteral();
          Object value = src.getRawValue();
          if (value == null) {
            lhs = new CellReference(TypedValue.empty());
          } else if (TypeCodes.isNumeric(value)) {
            lhs = new CellReference(DataType.NUMBER, src.format((String) null));
          } else if (value instanceof Boolean) {
            lhs = new CellReference(DataType.BOOLEAN, src.format((String) null));
          } else {
            lhs = new CellReference(DataType.STRING, src.format((String) null));
          }
        }
      }
      // Either side may hold the literal; the column call always gives the context for the
      // conversion.
      if (lhs instanceof TypedFunctionItem && rhs instanceof CellReference) {
        rhs = convertLiteral((TypedFunctionItem) lhs, (CellReference) rhs);
      } else if (lhs instanceof CellReference && rhs instanceof TypedFunctionItem) {
        lhs = convertLiteral((TypedFunctionItem) rhs, (CellReference) lhs);
      }
      // A new expression is built only when an operand actually changed; otherwise the original is
      // returned.
      if (lhs != rel.getLeft() || rhs != rel.getRight()) {
        return new ComparisonExpression(lhs, rel.getOperator(), rel.getEscape(), rhs);
      }
    }
    return cond;
  }

  private AbstractItem convertLiteral(TypedFunctionItem call, CellReference src) throws Exception {
    boolean forOperand = true;
    // With no operand the call's outer value is used, and the result is the rewritten call instead
    // of the literal.
    if (src == null) {
      if (call.getOuter() instanceof CellReference) {
        src = (CellReference) call.getOuter();
      }
      forOperand = false;
    }
    // Named references are left alone; only literals are converted.
    if (src != null && !src.hasName()) {
      TypedValue lit = src == null ? null : src.getLiteral();
      if (lit != null && lit.getDataType() != DataType.NULL) {
        Object value = lit.getRawValue();
        Locale currentLocale = connection.getSettings().getCurrentLocale();
        Locale sysLocale = Locale.US;
        if (value instanceof String && isNumberType(lit.getDataType())) {
          // A number literal held as a string is reparsed as US-formatted and written in the connection's locale.
          if (!isSameLocale(currentLocale, sysLocale)) {
            String value1 = value.toString();
            TableRef ref = currentNode.resolveTable(call.getParent() == null ? null : call.getParent().getName());
            // Column metadata is looked up by the lower-cased table name.
            ColumnMetaDataList columns = connection.getReferencedColumns(currentNode).get(ref.getName().toLowerCase());
            String value2 = formatNumericValue(columns, call.getName(), value1, sysLocale, currentLocale);
            // Reference comparison: formatNumericValue returns the same instance when it did not
            // reformat.
            if (value2 != value1) {
              CellReference ref2 = new CellReference(null, new TypedValue(lit.getDataType(), value2, currentLocale));
              if (forOperand)
                return ref2;
              // The alias is carried over only when the call has one distinct from its name.
              if (call.hasDistinctNames()) {
                return new TypedFunctionItem(call.getParent(), call.getName(), call.getAlias(), ref2);
              } else {
                return new TypedFunctionItem(call.getParent(), call.getName(), ref2);
              }
            }
          }
        }
      }
    }
    if (forOperand)
      return src;
    return call;
  }

  private boolean isSameLocale(Locale locale1, Locale locale2) {
    if (locale1 == null) {
      return locale2 == null;
    }
    return locale1.equals(locale2);
  }

  /**
   * The third argument is the locale to parse with and the fourth the locale to write with;
   * callers pass US then the connection locale.
   */
  private String formatNumericValue(ColumnMetaDataList columns, String columnName, String value1, Locale currentLocale, Locale currentLocale2) {
    // Empty values or missing column metadata return the input unchanged.
    if (value1 == null || value1.length() <= 0 || columns == null || columns.size() <= 0)
      return value1;
    String value2 = value1;
    // VARCHAR is the default, so unknown columns are not reformatted.
    int scale = java.sql.Types.VARCHAR;
    // Find out what the data type is for this column
    if (columns.hasColumnNamed(columnName)) {
      try {
        scale = columns.getColumnType(columnName);
      } catch (Exception e) {
        return value2;
      }
    }
    // Only double and decimal columns are reformatted
    if (scale == java.sql.Types.DOUBLE) {
      try {
        // E.g. "1234.5" parsed as US and written for German gives "1234,5"; a parse failure keeps
        // the original.
        value2 = formatDouble(NumberFormat.getInstance(currentLocale).parse(value1).doubleValue(), currentLocale2);
      } catch (Exception e) {
      }
    } else if (scale == java.sql.Types.DECIMAL) {
      try {
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(currentLocale);
        // Unlimited fraction digits with BigDecimal parsing keep every decimal digit of the
        // literal.
        format.setMaximumFractionDigits(Integer.MAX_VALUE);
        format.setParseBigDecimal(true);
        value2 = LiteralFormatter.formatNumber(format.parse(value2), currentLocale2);
      } catch (Exception e) {
      }
    }
    return value2;
  }

  private static boolean isNumberType(DataType lit) {
    if (lit == DataType.NUMBER)
      return true;
    return false;
  }

  /**
   * Formats a double for the given locale without grouping separators.
   *
   * @param dValue the double to be converted
   * @return the string representing the double passed in
   */
  public static String formatDouble(double dValue, Locale locale) {
    NumberFormat format = NumberFormat.getInstance(locale);
    // No grouping, so 1234567.5 is written as "1234567.5" and not "1,234,567.5".
    format.setGroupingUsed(false);
    format.setMaximumFractionDigits(Integer.MAX_VALUE);
    return format.format(dValue);
  }

  /**
   * Formats a number for the given locale without grouping separators.
   *
   * @param numericValue the numeric value to be converted
   * @return the string representing the number passed in
   */
  public static String formatNumber(Number numericValue, Locale locale) {
    NumberFormat format = NumberFormat.getInstance(locale);
    format.setGroupingUsed(false);
    format.setMaximumFractionDigits(Integer.MAX_VALUE);
    return format.format(numericValue);
  }

  /**
   * Formats a date with the first preferred date format, or the default format when none is set.
   *
   * @param date the date value to be converted
   * @return the formatted date
   */
  public static String formatDate(Date date, Locale locale) {
    String dateFormat = DEFAULT_DATE_FORMAT;
    // Use PreferredDateFormats if available
    String[] dateFormats = GlobalDefaults.current.getStringArray(ConnectionProperty.PreferredDateFormats);
    if (dateFormats != null && dateFormats.length > 0) {
      dateFormat = dateFormats[0];
    }
    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, locale);
    return formatter.format(date);
  }

  /**
   * Formats a timestamp with the first preferred date format, or the default format when none is set.
   *
   * @param timestamp the date time value to be converted
   * @param locale the locale to use for converting the value
   * @return the formatted date and time
   */
  public static String formatTimestamp(Timestamp timestamp, Locale locale) {
    String dateTimeFormat = DEFAULT_DATE_FORMAT;
    // Use PreferredDateFormats if available
    String[] dateTimeFormats = GlobalDefaults.current.getStringArray(ConnectionProperty.PreferredDateFormats);
    if (dateTimeFormats != null && dateTimeFormats.length > 0) {
      dateTimeFormat = dateTimeFormats[0];
    }
    SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat, locale);
    return formatter.format(timestamp);
  }

}
