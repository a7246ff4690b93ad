/*
 * Logical AND/OR node over two operand values that decides its truth only from operands that
 * report themselves empty and hold a boolean. evaluate settles those cases, and evaluateLiteral
 * turns a settled result into a TRUE, FALSE or null ColumnValue. resolve, collect and clone
 * recurse into operands that are themselves Expressions.
 */
package LanneTro;

public final class LogicalExpression2 extends Expression
{
  private final AbstractValue left;

  private final LogicalOp operator;

  private final AbstractValue right;

  public LogicalExpression2(final AbstractValue left,
                           final LogicalOp operator,
                           final AbstractValue right)
  {
    super();
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  @Override
  public boolean evaluate()
  {
    // A missing operand makes the expression false.
    if (this.left == null || this.right == null)
    {
      return false;
    }

    // Two empty operands count as true for either operator.
    if (this.right.isEmpty() && this.left.isEmpty())
    {
      return true;
    }

    // With one empty side, AND is true only when that side holds a false boolean, and OR only when
    // it holds a true one; when neither side is empty the result is false.
    if (this.right.isEmpty())
    {
      if (LogicalOp.And == this.getOperator())
      {
        return isAlwaysFalse(this.right);
      }
      else if (LogicalOp.Or == this.getOperator())
      {
        return isAlwaysTrue(this.right);
      }
    }
    else if (this.left.isEmpty())
    {
      if (LogicalOp.And == this.getOperator())
      {
        return isAlwaysFalse(this.left);
      }
      else if (LogicalOp.Or == this.getOperator())
      {
        return isAlwaysTrue(this.left);
      }
    }

    return false;
  }

  @Override
  public ColumnValue evaluateLiteral()
  {
    if (this.evaluate())
    {
      final ColumnValue trueValue = new ColumnValue(DataType2.BOOLEAN, "TRUE");
      final ColumnValue falseValue = new ColumnValue(DataType2.BOOLEAN, "FALSE");

      if (this.operator == LogicalOp.And)
      {
        // Example: AND with an empty left holding FALSE gives FALSE, and AND with both sides empty
        // and TRUE gives TRUE; any other AND case that passed evaluate falls through to the null
        // value.
        if ((this.left.isEmpty() && LogicalExpression2.isAlwaysFalse(this.left))
          || (this.right.isEmpty() && LogicalExpression2.isAlwaysFalse(this.right)))
        {
          return falseValue;
        }

        if (this.left.isEmpty() && LogicalExpression2.isAlwaysTrue(this.left)
          && this.right.isEmpty() && LogicalExpression2.isAlwaysTrue(this.right))
        {
          return trueValue;
        }
      }
      else if (this.operator == LogicalOp.Or)
      {
        // OR gives TRUE if either empty side holds TRUE, and FALSE otherwise.
        if ((this.left.isEmpty() && LogicalExpression2.isAlwaysTrue(this.left))
          || (this.right.isEmpty() && LogicalExpression2.isAlwaysTrue(this.right)))
        {
          return trueValue;
        }
        return falseValue;
      }
      else
      {
        return falseValue;
      }
    }
    // Expressions that evaluate to false become the null column value, not FALSE.
    return ColumnValue.getNull();
  }

  @Override
  public boolean isConstant()
  {
    return false;
  }

  @Override
  public void resolve() throws Exception
  {
    if (this.left instanceof Expression)
    {
      ((Expression) this.left).resolve();
    }
    if (this.right instanceof Expression)
    {
      ((Expression) this.right).resolve();
    }
  }

  public AbstractValue getLeft()
  {
    return this.left;
  }

  public AbstractValue getRight()
  {
    return this.right;
  }

  public LogicalOp getOperator()
  {
    return this.operator;
  }

  @Override
  public void collect(final ElementVisitor visitor) throws Exception
  {
    final AbstractValue left = this.getLeft();
    final AbstractValue right = this.getRight();

    // Nested logical nodes are flattened: their operands are visited rather than the nodes
    // themselves, so the visitor sees only non-logical expressions.
    if (left instanceof LogicalExpression2)
    {
      ((LogicalExpression2) left).collect(visitor);
    }
    else if (left instanceof Expression)
    {
      visitor.visit((Expression) left);
    }

    if (right instanceof LogicalExpression2)
    {
      ((LogicalExpression2) right).collect(visitor);
    }
    else if (right instanceof Expression)
    {
      visitor.visit((Expression) right);
    }
  }

  @Override
  public Object clone()
  {
    AbstractValue left = this.getLeft();
    AbstractValue right = this.getRight();

    // Expression operands are cloned; other values are shared with the copy.
    if (left instanceof Expression)
    {
      left = (AbstractValue) ((Expression) left).clone();
    }

    if (right instanceof Expression)
    {
      right = (AbstractValue) ((Expression) right).clone();
    }

    return new LogicalExpression2(left, this.getOperator(), right);
  }

  private static boolean isAlwaysFalse(final AbstractValue value)
  {
    boolean result = false;

    try
    {
      final ColumnValue columnValue = value.getType();
      if ((columnValue != null) && (DataType2.BOOLEAN == columnValue.getType()))
      {
        // Only a BOOLEAN value counts: getBoolean is called with true, and the check passes when
        // it yields false. Any exception counts as not false.
        result = (false == columnValue.getBoolean(true));
      }
    }
    catch (final Exception e)
    {
      result = false;
    }

    return result;
  }

  private static boolean isAlwaysTrue(final AbstractValue value)
  {
    boolean result = false;

    try
    {
      final ColumnValue columnValue = value.getType();
      if ((columnValue != null) && (DataType2.BOOLEAN == columnValue.getType()))
      {
        // Mirror of isAlwaysFalse: getBoolean is called with false, and the check passes only when
        // it yields true.
        result = (true == columnValue.getBoolean(false));
      }
    }
    catch (final Exception e)
    {
      result = false;
    }

    return result;
  }
}
