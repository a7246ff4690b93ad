package GardeZa;

import java.util.regex.Pattern;

/**
 * A comparison of two values, as in a WHERE or ON clause: left operand, operator, right operand,
 * and for LIKE an optional escape value.
 */
public class ComparisonExpression extends BaseExpression {
  private final AbstractItem left;
  private final CompareOperator operator;
  private final AbstractItem escape;
  private final AbstractItem right;

  public ComparisonExpression(AbstractItem left, CompareOperator operator, AbstractItem right) {
    this(left, operator, null, right);
  }

  public ComparisonExpression(AbstractItem left, CompareOperator operator, AbstractItem escape, AbstractItem right) {
    this.left = left;
    this.operator = operator;
    this.escape = escape;
    this.right = right;
  }

  public AbstractItem getLeft() {
    return left;
  }

  public AbstractItem getLeftOperand() { return getLeft(); }

  public AbstractItem getLeftExpression() { return getLeft(); }

  public AbstractItem getRight() {
    return right;
  }

  public AbstractItem getRightOperand() { return getRight(); }

  public AbstractItem getRightExpression() { return getRight(); }

  public CompareOperator getOperator() {
    return operator;
  }

  public CompareOperator getComparisonOperator() { return getOperator(); }

  public CompareOperator getCompareOperator() { return getOperator(); }

  /**
   * The operator as SQL writes it, such as "=", "<>" or "NOT IN"; empty for an operator with no
   * text of its own (NONE, FALSE, CUSTOM).
   */
  public String getOperatorName() {
    if (operator == null) {
      return "";
    }
    switch (operator) {
    case EQUAL:
      return "=";
    case NOT_EQUAL:
      return "<>";
    case SMALLER:
      return "<";
    case SMALLER_EQUAL:
      return "<=";
    case BIGGER:
      return ">";
    case BIGGER_EQUAL:
      return ">=";
    case IS:
      return "IS";
    case IS_NOT:
      return "IS NOT";
    case LIKE:
      return "LIKE";
    case IN:
      return "IN";
    case NOT_IN:
      return "NOT IN";
    case CONTAINS:
      return "CONTAINS";
    default:
      return "";
    }
  }

  public AbstractItem getEscape() {
    return escape;
  }

  /**
   * True when the left operand is a parameter reference.
   */
  public boolean isLeftCellRef() {
    return left instanceof CellReference;
  }

  public boolean isRightCellRef() {
    return right instanceof CellReference;
  }

  public boolean isLeftLiteral() { return isLeftCellRef(); }

  public boolean isRightLiteral() { return isRightCellRef(); }

  /**
   * True when both operands are constant and the comparison of them holds, e.g. 1 = 1.
   */
  public boolean isAlwaysTrue() {
    TypedValue value = getType();
    return DataType.BOOLEAN == value.getDataType() && "TRUE".equals(value.getString((String) null));
  }

  /**
   * The name of the column on the left, or null when the left operand is not a column.
   */
  public String getName() {
    return (left instanceof TypedFunctionItem) ? ((TypedFunctionItem) left).getPrimaryName() : null;
  }

  public String getColumnName() { return getName(); }

  public String getLeftName() { return getName(); }

  /**
   * The name of the column on the right, or null when the right operand is not a column.
   */
  public String getRightName() {
    return (right instanceof TypedFunctionItem) ? ((TypedFunctionItem) right).getPrimaryName() : null;
  }

  @Override
  public void accept(ExpressionVisitor visitor) throws Exception {
    visitor.visit(this);
  }

  /**
   * A comparison can be worked out here only when both operands are.
   */
  @Override
  public boolean isEmpty() {
    if (CompareOperator.FALSE == operator) {
      return true;
    }
    if ((left == null) || (right == null)) {
      return false;
    }
    return left.isEmpty() && right.isEmpty();
  }

  /**
   * Evaluates the comparison of two constant operands: a boolean value, or an empty value when
   * the comparison can't be computed here.
   */
  @Override
  public TypedValue getType() {
    if (CompareOperator.FALSE == operator) {
      return new TypedValue(DataType.BOOLEAN, "FALSE");
    }
    if (!isEmpty()) {
      return TypedValue.empty();
    }
    TypedValue val1 = left.getType();
    TypedValue val2 = right.getType();
    boolean null1 = (val1 == null) || (DataType.NULL == val1.getDataType());
    boolean null2 = (val2 == null) || (DataType.NULL == val2.getDataType());

    Boolean result = null;
    if (CompareOperator.IS == operator) {
      result = Boolean.valueOf(null1 == null2 && (null1 || compare(val1, val2) == 0));
    } else if (CompareOperator.IS_NOT == operator) {
      result = Boolean.valueOf(!(null1 == null2 && (null1 || compare(val1, val2) == 0)));
    } else if (null1 || null2) {
      return TypedValue.empty();
    } else if (CompareOperator.EQUAL == operator) {
      result = Boolean.valueOf(compare(val1, val2) == 0);
    } else if (CompareOperator.NOT_EQUAL == operator) {
      result = Boolean.valueOf(compare(val1, val2) != 0);
    } else if (CompareOperator.BIGGER == operator) {
      result = Boolean.valueOf(compare(val1, val2) > 0);
    } else if (CompareOperator.BIGGER_EQUAL == operator) {
      result = Boolean.valueOf(compare(val1, val2) >= 0);
    } else if (CompareOperator.SMALLER == operator) {
      result = Boolean.valueOf(compare(val1, val2) < 0);
    } else if (CompareOperator.SMALLER_EQUAL == operator) {
      result = Boolean.valueOf(compare(val1, val2) <= 0);
    } else if (CompareOperator.LIKE == operator) {
      result = Boolean.valueOf(matchesLike(val1.getString((String) null), val2.getString((String) null)));
    }

    // IN, NOT IN and CONTAINS are left to the data source.
    if (result == null) {
      return TypedValue.empty();
    }
    return new TypedValue(DataType.BOOLEAN, result.booleanValue() ? "TRUE" : "FALSE");
  }

  /**
   * Numbers compare by value; anything else compares as text.
   */
  private static int compare(TypedValue val1, TypedValue val2) {
    String s1 = val1.getString((String) null);
    String s2 = val2.getString((String) null);
    try {
      return Double.compare(Double.parseDouble(s1), Double.parseDouble(s2));
    } catch (Exception ex) {
      return s1.compareTo(s2);
    }
  }

  /**
   * SQL LIKE: % matches any run of characters and _ any one character; a character after the
   * escape character stands for itself.
   */
  private boolean matchesLike(String value, String pattern) {
    String esc = null;
    if ((escape != null) && (escape.getType() != null)) {
      esc = escape.getType().getString((String) null);
    }
    char escChar = ((esc == null) || (esc.length() == 0)) ? 0 : esc.charAt(0);
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if ((escChar != 0) && (c == escChar) && (i + 1 < pattern.length())) {
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (c == '%') {
        regex.append(".*");
      } else if (c == '_') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
  }

  /**
   * Operands are shared with the copy.
   */
  @Override
  public Object clone() {
    return new ComparisonExpression(left, operator, escape, right);
  }

  // Nothing to copy: all state is set by the constructor.
  @Override
  protected void copyFrom(AbstractItem source) {
  }
}
