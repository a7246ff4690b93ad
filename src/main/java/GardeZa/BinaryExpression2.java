/*
 * Holds an operator and two operand items and evaluates them to a TypedValue. getType computes a
 * value only when isEmpty reports true and both operand types have a non-NULL data type. CONCAT
 * joins the operands' string forms. The other operators parse both sides as doubles and combine
 * them. Every other case yields TypedValue.empty().
 */
package GardeZa;

public final class BinaryExpression2 extends AbstractItem {
  //~ Instance fields --------------------------------------------------------------------------------------------------

  private final Operator   operator;
  private final AbstractItem left;
  private final AbstractItem right;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  public BinaryExpression2(Operator operator, AbstractItem left, AbstractItem right) {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  public Operator getOperator() {
    return operator;
  }

  /**
   * Any operator not listed here yields a null symbol.
   */
  public String getSymbol() {
    if (Operator.PLUS == operator) {
      return "+";
    } else if (Operator.MINUS == operator) {
      return "-";
    } else if (Operator.MULTIPLY == operator) {
      return "*";
    } else if (Operator.DIVIDE == operator) {
      return "/";
    } else if (Operator.MODULUS == operator) {
      return "%";
    } else if (Operator.CONCAT == operator) {
      return "||";
    }

    return null;
  }

  @Override
  public boolean isEmpty() {
    // A missing operand makes the expression count as non-empty, which stops getType from
    // evaluating it.
    if ((left != null) && (right != null)) {
      return left.isEmpty() && right.isEmpty();
    }

    return false;
  }

  @Override
  public TypedValue getType() {
    if (isEmpty()) {
      TypedValue ltyp = left.getType();

      if ((ltyp != null) && (DataType.NULL != ltyp.getDataType())) {
        TypedValue rtyp = right.getType();

        if ((rtyp != null) && (DataType.NULL != rtyp.getDataType())) {
          // Both sides are rendered with a null argument to asString. For CONCAT, sides rendered
          // as "ab" and "c" give "abc".
          String    ls = left.getType().asString( (String) null);
          String    rs = right.getType().asString( (String) null);

          if (Operator.CONCAT == operator) {
            return new TypedValue(DataType.STRING, ls + rs);
          } else {
            double l = 0;

            try {
              l = StringUtil.toDouble(ls, 0.0);
            } catch (Exception e) {
            }

            double r = 0;

            try {
              r = StringUtil.toDouble(rs, 0.0);
            } catch (Exception e) {
            }

            double result = 0;

            if (Operator.PLUS == operator) {
              result = l + r;
            } else if (Operator.MINUS == operator) {
              result = l - r;
            } else if (Operator.MODULUS == operator) {
              result = l % r;
            } else if (Operator.MULTIPLY == operator) {
              result = l * r;
            } else if (Operator.DIVIDE == operator) {
              // Double arithmetic is used, so a right side of zero gives infinity or NaN here and
              // NaN for MODULUS, not an exception.
              result = l / r;
            }

            // An operator that matches none of the branches above leaves result at 0.
            return new TypedValue(8, Double.valueOf(result), null);
          }
        } else {
          return TypedValue.empty();
        }
      } else {
        return TypedValue.empty();
      }
    } else {
      return TypedValue.empty();
    }
  }

  public AbstractItem getLeft() {
    return left;
  }

  public AbstractItem getRight() {
    return right;
  }

  @Override
  public Object clone() {
    // The clone shares the same operator and operand objects; the operands themselves are not
    // copied.
    return new BinaryExpression2(operator, left, right);
  }

  @Override
  protected void copyFrom(AbstractItem source) {
  }

}
