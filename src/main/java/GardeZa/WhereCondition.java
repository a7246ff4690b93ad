/*
 * Evaluates one query comparison against pairs of values with three-valued logic and also renders
 * it as SQL text. The constructor turns the expression's operator type into one operator object,
 * or a ContainsOperator when the expression is a ReferenceNode. visit must run before any
 * evaluation: it calls the operator's init, which compiles the LIKE pattern and decides whether
 * nullable cursors make the condition accept every row. compareValues and evaluateValues both hand
 * the pair to the operator's evaluate. buildSql writes either the left operand followed by an
 * IN-list text or the dialect's formatting of the whole expression.
 */
package GardeZa;

import java.util.regex.Pattern;

public class WhereCondition extends AbstractNamedEntry implements JoinKey {

  /**
   * Each evaluation runs in a fixed order: accept-all flag first, then the null test from hasNull
   * (UNKNOWN when it is true), and only then compare; subclasses change null handling by
   * overriding hasNull.
   */
  private abstract class ComparisonOperator {
    // When set, every comparison evaluates to TRUE without looking at the values.
    private boolean m_NeedsNullCheck = false;

    /**
     * Default SQL rule: a null on either side gives UNKNOWN, so 5 > NULL is neither TRUE nor
     * FALSE.
     */
    protected boolean hasNull(ValueResult source, ValueResult target) {
      return source.isNull() || target.isNull();
    }

    public LabeledValue evaluate(ValueResult source, ValueResult target) {
      if (m_NeedsNullCheck) {
        // All rows can be accepted
        return ThreeValuedBoolean.TRUE;
      }
      if (this.hasNull(source, target)) {
        return ThreeValuedBoolean.UNKNOWN;
      }
      return this.compare(source, target);
    }// evaluate

    protected abstract ThreeValuedBoolean compare(ValueResult source, ValueResult target);

    /**
     * prepare runs before the flag is set, so a failing prepare (such as a LIKE without a constant
     * pattern) leaves the operator uninitialised and the exception reaches visit.
     */
    public void init(WhereCondition it, DataSource2 joinSrcModel, StepCursor src, StepCursor trg) throws Exception {
      /**
       * Operator needs to update itself before its used in evaluate. For example LIKE
       * operator needs to generate pattern here.
       */
      this.prepare(joinSrcModel, src, trg);

      // The flag turns on only when a cursor is nullable and the condition has neither a label nor
      // is optional; since isOptional includes the nullable constructor argument, passing
      // nullable=true always keeps the normal null rules.
      this.m_NeedsNullCheck = (src.isNullable() || trg.isNullable()) && !it.hasLabel() && !it.isOptional();
    }// init

    public void prepare(DataSource2 joinSrcModel, StepCursor src, StepCursor trg) throws Exception {
      // Generally nothing
    }//prepare
  }// end of ComparisonOperator

  /**
   * For any non-null pair the result is UNKNOWN, so the condition never turns TRUE for real
   * values.
   */
  private class DefaultOperator extends ComparisonOperator {
    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      // return literal fall-back save value
      return ThreeValuedBoolean.UNKNOWN;
    }
  }// DefaultOperator

  private class GreaterOperator extends ComparisonOperator {
    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      // compareWith follows the Comparable sign convention: a positive result means source sorts
      // after target.
      return source.compareWith(target) > 0 ? ThreeValuedBoolean.TRUE : ThreeValuedBoolean.FALSE;
    }// comparison
  }//GreaterOperator

  private class GreaterEqualOperator extends ComparisonOperator {
    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      return source.compareWith(target) >= 0 ? ThreeValuedBoolean.TRUE : ThreeValuedBoolean.FALSE;
    }// comparison
  }//GreaterEqualOperator

  private class EqualOperator extends ComparisonOperator {
    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      return source.compareWith(target) == 0 ? ThreeValuedBoolean.TRUE : ThreeValuedBoolean.FALSE;
    }// comparison
  }//EqualOperator

  private class NotEqualOperator extends ComparisonOperator {
    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      // Only non-null pairs reach here, so NOT_EQUAL with a null side is still UNKNOWN, not TRUE.
      return source.compareWith(target) == 0 ? ThreeValuedBoolean.FALSE : ThreeValuedBoolean.TRUE;
    }// comparison
  }//NotEqualOperator

  private class LessOperator extends ComparisonOperator {
    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      return source.compareWith(target) < 0 ? ThreeValuedBoolean.TRUE : ThreeValuedBoolean.FALSE;
    }// comparison
  }//LessOperator

  private class LessEqualOperator extends ComparisonOperator {
    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      return source.compareWith(target) <= 0 ? ThreeValuedBoolean.TRUE : ThreeValuedBoolean.FALSE;
    }// comparison
  }//LessEqualOperator

  /**
   * Same equality test as EqualOperator but with the null gate off, so a null on either side
   * reaches compareWith and the result is TRUE or FALSE, never UNKNOWN.
   */
  private class IsOperator extends EqualOperator {
    @Override
    protected boolean hasNull(ValueResult source, ValueResult target) {
      return false;
    }
  }// IsOperator

  /**
   * Ignores the target completely: the result is TRUE exactly when the source is non-null.
   */
  private class IsNotOperator extends ComparisonOperator {
    @Override
    protected boolean hasNull(ValueResult source, ValueResult target) {
      return false;
    }

    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      return source.isNull() ? ThreeValuedBoolean.FALSE : ThreeValuedBoolean.TRUE;
    }
  }// IsNotOperator

  private class LikeOperator extends ComparisonOperator {
    private Pattern pattern;

    /**
     * Puts a backslash before each character matched by specialCharPattern; $0 in the replacement
     * is the whole match.
     */
    private String escapeRegex(String expression) {
      return specialCharPattern.matcher(expression).replaceAll("\\\\$0");
    }

    /**
     * Percent becomes .* and underscore becomes ., then escaped brackets and caret are unescaped
     * so they act as regex character classes; e.g. "[ab]%x_" escapes to "\[ab\]%x_", then becomes
     * "[ab].*x." and is returned as "^[ab].*x.$".
     */
    private String toRegex(String pattern) {
      pattern = this.escapeRegex(pattern).replace("%", ".*").replace("_", ".")
      .replace(WhereCondition.escapeChar + "[", "[")
      .replace(WhereCondition.escapeChar + "]", "]")
      .replace(WhereCondition.escapeChar + "^", "^");
      return "^" + pattern + "$";
    }

    @Override
    public void prepare(DataSource2 joinSrcModel, StepCursor src, StepCursor trg) throws Exception {
      // The pattern must be a non-null constant, because it is compiled once here rather than per
      // row.
      if (!trg.isConstant() || trg.isNull()) {
        throw new Exception("Absent LIKE pattern");
      }

      // CASE_INSENSITIVE and DOTALL are distinct bits, so adding them equals OR-ing them; DOTALL
      // lets .* from % match across line breaks.
      this.pattern = Pattern.compile(this.toRegex(trg.getValue().toString()),
      Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
    }//prepare

    @Override
    protected boolean hasNull(ValueResult source, ValueResult target) {
      // Only a null source yields UNKNOWN; the target was already checked in prepare.
      return source.isNull();
    }

    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      // matches() needs the whole string to fit, so "abc" does not match the pattern "b".
      return this.pattern.matcher(source.getValue().toString()).matches() ?
      ThreeValuedBoolean.TRUE : ThreeValuedBoolean.FALSE;
    }
  }//LikeOperator

  /**
   * Like IsNotOperator, the target is never read and the result is TRUE exactly when the source is
   * non-null.
   */
  private class NullOperator extends ComparisonOperator {
    // This operator does not evaluate the other argument at all!!

    @Override
    protected boolean hasNull(ValueResult source, ValueResult target) {
      return false;
    }

    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      return source.isNull() ? ThreeValuedBoolean.FALSE : ThreeValuedBoolean.TRUE;
    }
  }// NullOperator

  private class InOperator extends ComparisonOperator {
    @Override
    protected boolean hasNull(ValueResult source, ValueResult target) {
      // With the null gate off, a null source reaches compare, which returns FALSE for it.
      return false;// always false, because by definition it never can
      // return unknown.
    }

    protected boolean containsValue(ValueResult source, ValueResult target) {
      // A target that is not a NodeList2 never holds a match, so IN against a single value gives
      // FALSE.
      if (!(target instanceof NodeList2)) {
        // just one value
        return false;
      }
      for (ValueResult it : (NodeList2) target) {
        // Search by data type
        if (it.compareWith(source) == 0) {
          return true;
        }
      }
      // default
      return false;
    }

    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      return !source.isNull() && containsValue(source, target) ?
      ThreeValuedBoolean.TRUE : ThreeValuedBoolean.FALSE;
    }// comparison
  }// InOperator

  private class NotInOperator extends InOperator {
    @Override
    protected ThreeValuedBoolean compare(ValueResult source, ValueResult target) {
      // A null source gives FALSE here too, not TRUE, so NOT IN never accepts a null.
      return !source.isNull() && !containsValue(source, target) ?
      ThreeValuedBoolean.TRUE : ThreeValuedBoolean.FALSE;
    }// comparison
  }// NotInOperator

  /**
   * Used for subquery expressions; target must be a KeyNodeSet, and a null target gives UNKNOWN
   * while a null source still gives FALSE through InOperator.compare.
   */
  private class ContainsOperator extends InOperator {
    @Override
    protected boolean hasNull(ValueResult source, ValueResult target) {
      return target.isNull();
    }

    @Override
    protected boolean containsValue(ValueResult source, ValueResult target) {
      KeyNodeSet nodeSet = (KeyNodeSet) target;
      return nodeSet.contains(source);
    }// containsValue
  }// ContainsOperator

  private static char escapeChar = '\\';
  /**
   * Matches backslash, braces, parentheses, brackets, dot, plus, star, question mark, caret,
   * dollar and pipe; percent and underscore are left out so toRegex can still translate them.
   */
  private static Pattern specialCharPattern = Pattern
  .compile("[\\\\\\{\\}\\(\\)\\[\\]\\.\\+\\*\\?\\^\\$\\|]");
  private ComparisonExpression expression;
  /**
   * Chosen once in the constructor; its LIKE pattern and accept-all flag are only filled in by
   * visit.
   */
  private ComparisonOperator operator;
  private String label;
  private boolean nullable;

  public WhereCondition(ComparisonExpression expr, JoinKey parent, JoinRef jRef, boolean nullable) {
    super(expr.getName(), parent);

    this.expression = expr;
    this.attach(this.expression);
    // The label is the alias of the joined table, or null when there is no join reference or no
    // table.
    TableRef tRef = jRef == null ? null : jRef.getTable();
    this.label = tRef == null ? null : tRef.getAlias();
    this.nullable = nullable;

    // function dependent comparisons
    if (this.isSubquery()) {
      operator = new ContainsOperator();
    } else {
      CompareOperator op = this.expression.getOperator();
      if (op.equals(CompareOperator.EQUAL)) {
        operator = new EqualOperator();
      } else if (op.equals(CompareOperator.CONTAINS)) {
        operator = new EqualOperator();
      } else if (op.equals(CompareOperator.BIGGER)) {
        operator = new GreaterOperator();
      } else if (op.equals(CompareOperator.BIGGER_EQUAL)) {
        operator = new GreaterEqualOperator();
      } else if (op.equals(CompareOperator.SMALLER)) {
        operator = new LessOperator();
      } else if (op.equals(CompareOperator.SMALLER_EQUAL)) {
        operator = new LessEqualOperator();
      } else if (op.equals(CompareOperator.NOT_EQUAL)) {
        operator = new NotEqualOperator();
      } else if (op.equals(CompareOperator.IS)) {
        operator = new IsOperator();
      } else if (op.equals(CompareOperator.IS_NOT)) {
        operator = new IsNotOperator();
      } else if (op.equals(CompareOperator.LIKE)) {
        operator = new LikeOperator();
      } else if (op.equals(CompareOperator.IN)) {
        operator = new InOperator();
      } else if (op.equals(CompareOperator.NOT_IN)) {
        operator = new NotInOperator();
      } else {
        // Default - should never never happens
        operator = new DefaultOperator();
      }
    }// normal expression
  }// end of WhereCondition

  public CompareOperator getOperatorType() {
    return this.expression.getOperator();
  }// end of getOperatorType

  public boolean isSubquery() {
    return this.expression instanceof ReferenceNode;
  }

  @Override
  public boolean isDeterministic() {
    return true;
  }

  @Override
  public boolean isOptional() {
    // A true nullable argument makes the condition optional, which also stops init from switching
    // on accept-all.
    return super.isOptional() || this.nullable;
  }

  @Override
  public boolean hasLabel() {
    return this.label != null || super.hasLabel();
  }

  @Override
  public String getLabel() {
    return this.label;
  }// getLabel

  BoolExpr buildSql(QueryClauses clauses) throws Exception {
    if (this.isSubquery()) {
      StepCursor target = this.getTarget();
      // Only a subquery whose target is an InListCondition is written by hand; every other case
      // falls through to formatCondition below.
      if (target instanceof InListCondition) {// (like A, B, C)
        Boolean selfConsistent = null;
        InListCondition inList = (InListCondition) target;
        String condition = inList.describe(clauses);
        // A null description means an empty list; IN (NULL) matches no row in SQL, and false is
        // passed to BoolExpr where other lists pass null.
        if (condition == null) {
          // Empty IN-condition
          selfConsistent = false;
          condition = "IN (NULL)"; // produces zero rows
        }
        StringBuilder expression = new StringBuilder();
        // If the left operand formats as x and describe returns IN (1, 2), the text is "x IN (1,
        // 2)".
        expression.append(DialectFactory.getDefault().formatOperand(this.expression.getLeftOperand()));
        expression.append(" ").append(condition);
        return new BoolExpr(expression.toString(), selfConsistent);
      }
    }
    return new BoolExpr(DialectFactory.getDefault().formatCondition(this.expression));
  }

  @Override
  protected ValueResult compareValues(ValueResult source, ValueResult target) {
    // Works only after visit has run init; before that a LIKE operator has no compiled pattern.
    return this.operator.evaluate(source, target);
  }// compareValues

  @Override
  protected ValueResult evaluateValues(ValueResult source, ValueResult target) {
    return this.compareValues(source, target);
    // No additional operations after comparement
  }// evaluateValues

  @Override
  public void visit(DataSource3 it) throws Exception {
    super.visit(it);
    // The operator is initialised right after super.visit, with the connection info and the
    // current source and target cursors.
    this.operator.init(this, it.getConnectionInfo(),
    this.getSource(),this.getTarget());
  }// visit
}
