package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * The NOT of a condition: true where its operand is false. The alias comes from the join's
 * table when one is given.
 */
public class ExistsExpr extends AbstractNamedNode implements StepCursor {

  private StepCursor operand;
  private String alias;
  private boolean negated;
  private int ordinal = -1;
  private int depth = -1;

  public ExistsExpr(NegatedCriteria criteria, JoinKey parent, JoinRef joinRef, boolean negated) {
    super("NOT", parent);
    this.negated = negated;
    assign(criteria);

    // Null join or table leaves alias null.
    TableRef table = (joinRef == null ? null : joinRef.getTable());
    this.alias = (table == null ? null : table.getAlias());
  }

  /**
   * Flips the truth value: TRUE gives FALSE, FALSE gives TRUE, anything else is kept.
   */
  protected ValueResult invert(ValueResult value) {
    return (ThreeValuedBoolean.TRUE.equals(value) ? ThreeValuedBoolean.FALSE
        : ThreeValuedBoolean.FALSE.equals(value) ? ThreeValuedBoolean.TRUE : value);
  }

  /**
   * A null prior sets the operand when there is none yet; otherwise the operand is replaced
   * only when it is the prior.
   */
  @Override
  public void replaceArgument(StepCursor prior, StepCursor replacement) {
    if (operand == prior) {
      operand = replacement;
    }
  }

  public void addChild(StepCursor prior, StepCursor replacement) { replaceArgument(prior, replacement); }

  @Override
  public List<StepCursor> getArguments() {
    // Null rather than an empty list while there is no operand.
    if (operand == null) {
      return null;
    }
    List<StepCursor> result = new ArrayList<StepCursor>();
    result.add(operand);
    return result;
  }

  @Override
  public JoinKey[] getChildren() {
    return operand.getChildren();
  }

  @Override
  public boolean isAggregate() {
    return false;
  }

  /**
   * A condition is read outside the select list.
   */
  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public boolean isSearchable() {
    return super.isSearchable() || negated;
  }

  @Override
  public boolean isInJoin() {
    return (alias != null) ? true : super.isInJoin();
  }

  /**
   * The alias of the join's table, as a comparison gives it; the join reads it.
   */
  @Override
  public String getLabel() {
    return alias;
  }

  /**
   * A NOT of HAVING carries the negated flag.
   */
  @Override
  public boolean isInHaving() {
    return isSearchable();
  }

  /**
   * The alias of the join's table, or null.
   */
  @Override
  public String toSql() {
    return alias;
  }

  @Override
  public void prepare(DataSource3 context) throws Exception {
    operand.prepare(context);
  }

  @Override
  public ValueResult evaluate(NodeList2 values) throws Exception {
    return invert(operand.evaluate(values));
  }

  @Override
  public ValueResult evaluateAll(NodeList2 values) throws Exception {
    return invert(operand.evaluateAll(values));
  }

  @Override
  public boolean isConstant() {
    return operand.isConstant();
  }

  @Override
  public boolean isNullable() {
    return false;
  }

  @Override
  public boolean isOptional() {
    return false;
  }

  /**
   * A condition sorts after the columns of the select list, as NamedElement does.
   */
  @Override
  public int getOrdinal() {
    return Integer.MAX_VALUE;
  }

  @Override
  public void setOrdinal(int ordinal) {
    this.ordinal = ordinal;
  }

  @Override
  public int getDataType() {
    return depth;
  }

  @Override
  public void setDataType(int depth) {
    this.depth = depth;
  }

  /**
   * A condition's column is a boolean of its own name.
   */
  @Override
  protected ColumnInfo buildType() {
    return new ColumnInfo(getName(), java.sql.Types.BOOLEAN, 1);
  }
}
