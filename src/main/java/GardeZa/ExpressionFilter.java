package GardeZa;

import java.util.Vector;

/**
 * Matches the names and rows the MySQL remoting server lists for SHOW statements against the
 * statement's filter: a LIKE pattern or a WHERE condition of comparisons with literals joined by
 * AND and OR. A comparison without a column on its left tests the listed name or field; one with
 * a column tests that field of the row. A null filter lets everything through, and so does a
 * part of a condition that is not such a comparison. Text is compared ignoring case, as MySQL's
 * default collations do.
 */
class ExpressionFilter {

  /** Adds to matches each name the filter lets through, in order. */
  public static void collectNames(String[] names, BaseExpression filter, Vector matches) throws ApiException2 {
    for (int i = 0; i < names.length; i++) {
      if (matches(filter, null, names[i])) {
        matches.add(names[i]);
      }
    }
  }

  /** True when the filter lets the row through, testing its field of the given name. */
  public static boolean matchesField(BaseExpression filter, ConnectionSettings4 row, String field) throws ApiException2 {
    return matches(filter, row, row.get(field));
  }

  /** Adds to matches each row the filter lets through, testing its field of the given name. */
  public static void collectMatching(ConnectionSettings4[] rows, String field, BaseExpression filter, Vector matches) throws ApiException2 {
    for (int i = 0; i < rows.length; i++) {
      if (matchesField(filter, rows[i], field)) {
        matches.add(rows[i]);
      }
    }
  }

  private static boolean matches(AbstractItem filter, ConnectionSettings4 row, String value) throws ApiException2 {
    if (filter == null) {
      return true;
    }
    if (filter instanceof LogicalExpression) {
      LogicalExpression logical = (LogicalExpression) filter;
      if (logical.getOperator() == LogicalOperator.Or) {
        return matches(logical.getLeft(), row, value) || matches(logical.getRight(), row, value);
      }
      return matches(logical.getLeft(), row, value) && matches(logical.getRight(), row, value);
    }
    if (filter instanceof ComparisonExpression) {
      ComparisonExpression comparison = (ComparisonExpression) filter;
      if (!(comparison.getRight() instanceof CellReference)) {
        return true;
      }
      TypedValue literal = ((CellReference) comparison.getRight()).getValue();
      String expected = literal == null ? null : literal.getString((String) null);
      String actual = value;
      if (comparison.getName() != null && row != null) {
        actual = row.get(comparison.getName());
      }
      switch (comparison.getOperator()) {
        case LIKE:
          return actual != null && expected != null && QueryUtils.likeMatch(expected.toLowerCase(), actual.toLowerCase());
        case EQUAL:
          return actual != null && actual.equalsIgnoreCase(expected);
        case NOT_EQUAL:
          return actual == null || !actual.equalsIgnoreCase(expected);
        default:
          return true;
      }
    }
    return true;
  }
}
