/*
 * Computes one SQL aggregate over grouped rows. It picks an accumulator by function name and folds
 * each non-null argument value into a per-group state object held in a node list. Calls run in
 * this order: replaceArgument sets the argument and turns '*' into a constant 1; prepare prepares
 * that argument and picks the accumulator; attach loads the state at the group's position;
 * evaluate is called once per row; evaluateAll or finalizeRow turns the state into the final
 * value. The accumulator's type code also drives buildType, which builds the result column once
 * and caches it.
 */
package GardeZa;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

class AggregateColumn extends AbstractNamedNode implements AggregateNode, StepCursor {

  /**
   * Chosen in prepare and null until then, so attach, evaluate and buildType all need prepare to
   * have run first.
   */
  private Accumulator accumulator;
  private FunctionSymbol function;
  private StepCursor argument;
  private int index;
  private int groupIndex;
  private Column cachedColumn;
  /**
   * Set once replaceArgument sees a '*' argument; after that every row feeds a constant and
   * further argument replacements are ignored.
   */
  private boolean countAll = false;

  private NodeList2 nodeList;

  public AggregateColumn(FunctionSymbol function, JoinKey alias) {
    super(function.getExpression(), alias);
    this.function = function;
    assign(function);
  }

  @Override
  public void attach(NodeList2 nodes, int groupIndex, boolean skipNulls) {
    // Records the group position and binds the state found there, so later evaluate calls
    // accumulate into that state.
    accumulator.load(nodes, groupIndex, skipNulls);
    nodeList = nodes;
  }

  @Override
  public void prepare(DataSource3 source) throws Exception {
    // replaceArgument must have set the argument before this point.
    Asserts.assertTrue(argument != null);
    argument.prepare(source);

    // Names are compared with sameText; COUNT and COUNT_BIG accept '*' because they only count
    // values and never use them.
    if (CompareUtil.sameText(getName(), FunctionNames.COUNT)) {
      accumulator = new CountAccumulator();
    } else if (CompareUtil.sameText(getName(), FunctionNames.COUNT_BIG)) {
      accumulator = new CountLongAccumulator();
    } else {
      // Any other function with a '*' argument is refused here, so SUM(*) throws.
      if (countAll) {
        throw new Exception(
          "Aggregate function "
            + getName().toUpperCase()
            + " cannot contain '*' argument");
      }

      // AVG divides a running sum by the count. VAR and STDEV divide the variance state by the
      // count minus one, and STDEV then takes the square root. VARP and STDEVP divide by the
      // count. MIN keeps the smaller value, MAX keeps the larger, SUM adds, and any other name
      // leaves the state untouched.
      if (CompareUtil.sameText(getName(), FunctionNames.AVG)) {
        accumulator = new SumAccumulator(argument.getColumn(-1));
      } else if (CompareUtil.sameText(getName(), FunctionNames.VAR)) {
        accumulator = new MaxAccumulator(argument.getColumn(-1));
      } else if (CompareUtil.sameText(getName(), FunctionNames.VARP)) {
        accumulator = new VarianceAccumulator(argument.getColumn(-1));
      } else if (CompareUtil.sameText(getName(), FunctionNames.STDEV)) {
        accumulator = new AverageAccumulator(argument.getColumn(-1));
      } else if (CompareUtil.sameText(getName(), FunctionNames.STDEVP)) {
        accumulator = new StdDevAccumulator(argument.getColumn(-1));
      } else if (CompareUtil.sameText(getName(), FunctionNames.MIN)) {
        accumulator = new LastAccumulator(argument.getColumn(-1));
      } else if (CompareUtil.sameText(getName(), FunctionNames.MAX)) {
        accumulator = new MinAccumulator(argument.getColumn(-1));
      } else if (CompareUtil.sameText(getName(), FunctionNames.SUM)) {
        accumulator = new FirstAccumulator(argument.getColumn(-1));
      } else {
        accumulator = new NullAccumulator(argument.getColumn(-1));
      }
    }
  }

  @Override
  public ValueResult evaluate(NodeList2 list) throws Exception {
    ValueResult value = null;
    // With '*' the constant is passed so that every row is counted; otherwise the argument is
    // evaluated against the row.
    if (countAll) {
      value = LabeledValue.CONSTANT;
    } else {
      value = argument.evaluateRow(list);
    }
    // resolve folds only non-null values; a null value returns the bound state unchanged, so nulls
    // never reach accumulate.
    return accumulator.resolve(value);
  }

  @Override
  public ValueResult evaluateAll(NodeList2 list) throws Exception {
    // Reads the state at the attached position from the given list and applies the accumulator's
    // finish step.
    return accumulator.result(list);
  }

  @Override
  public void finalizeRow(NodeList2 nodes) {
    // finish sets the final value into the state kept in the row.
    accumulator.result(nodes);
  }

  @Override
  public void replaceArgument(StepCursor before, StepCursor val) {
    if (countAll) {
      return;
    }

    // A '*' argument is recognised by its title and replaced with a number-typed constant
    // expression 1.
    if (val != null
      && val instanceof TreeNode
      && CompareUtil.sameText(((TreeNode) val).getTitle(), "*")) {
      countAll = true; // first switch on count all flag
      // now replace the argument with a const expression 1
      val = new ConstantExpr(new CellReference(DataType.NUMBER, "1"), this, getName());
    }
    this.argument = val;
  }

  @Override
  public List<StepCursor> getArguments() {
    // Returns null rather than an empty list when no argument has been set.
    if (argument == null) {
      return null;
    }

    List<StepCursor> result = new ArrayList<>();
    result.add(argument);
    return result;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public boolean isBound() {
    return argument != null
      && argument.isBound();
  }

  /**
   * Always returns false.
   */
  @Override
  public boolean isReadOnly() {
    return false;
  }

  /**
   * Always returns true.
   */
  @Override
  public boolean isAggregate() {
    return true;
  }

  /**
   * An aggregate's value changes from group to group, so it is never a constant.
   */
  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public String toSql() {
    // With a '*' argument this delegates to the constant 1 expression.
    return argument.toSql();
  }

  @Override
  public boolean isAverage() {
    return accumulator != null
      && accumulator instanceof SumAccumulator;
  }

  @Override
  public boolean isCount() {
    // Matches only the literal name COUNT, so COUNT_BIG returns false here.
    return CompareUtil.sameText(getName(), "COUNT");
  }

  @Override
  public String getLabel() {
    // Uses the alias when it is non-empty, otherwise the function signature.
    String val = function.getAlias();
    return CompareUtil.isEmpty(val)
      ? function.getSignature()
      : val;
  }

  @Override
  public int getOrdinal() {
    return index;
  }

  @Override
  public void setOrdinal(int index) {
    this.index = index;
  }

  @Override
  public int getDataType() {
    return groupIndex;
  }

  @Override
  public void setDataType(int groupIndex) {
    this.groupIndex = groupIndex;
  }

  @Override
  public JoinKey[] getChildren() {
    return new JoinKey[] {this};
  }

  @Override
  protected Column buildType() {
    // The column is built once from the accumulator's type code and then cached, so prepare must
    // run before the first call.
    if (cachedColumn != null) {
      return cachedColumn;
    }

    int val = accumulator.typeCode();
    int datasize = PrecisionUtil.getDataSize(val);
    int scale = PrecisionUtil.getScale(val);
    int precision = PrecisionUtil.getPrecision(val, scale);
    String name = "UNKNOWN";
    // If no Java type name is found for the code, the name stays UNKNOWN.
    try {
      name = PrecisionUtil.getJavaTypeName(val, "");
    } catch (Exception nouse) {
    }

    cachedColumn = new Column(
      -1, "",
      "",
      "",
      "",
      "",
      getName(),
      getLabel(),
      val,
      datasize,
      precision,
      scale,
      name,
      false,
      false,
      false,
      true,
      true,
      false,
      false,
      null,
      null,
      null);

    return cachedColumn;
  }

  /**
   * Always returns false.
   */
  @Override
  public boolean isNullable() {
    return false;
  }

  /**
   * Always returns false.
   */
  @Override
  public boolean isOptional() {
    return false;
  }

  @Override
  public NodeList2 getNodeList() {
    return nodeList;
  }

  /**
   * State is bound once per group by load, and resolve accumulates into that stored state. result
   * instead reads the state afresh, at the stored position, from whatever list is passed in.
   */
  private abstract class Accumulator {
    private Column column;
    private AggregateState state;
    private int position;

    protected Accumulator(final Column column) {
      this.column = column;
    }

    public abstract ValueResult accumulate(AggregateState state, ValueResult value) throws Exception;

    public ValueResult finish(AggregateState state) {
      return state;
    }

    public AggregateState bind(NodeList2 list, int pos, boolean skipNulls) {
      // When the list has no node at pos yet, a fresh state starting from null is returned.
      // Otherwise the existing node is reused, so accumulation continues from earlier rows.
      if (list.size() <= pos) {
        return new AggregateState(null);
      }
      return (AggregateState) list.getNode(pos);
    }

    public ValueResult resolve(ValueResult value) throws Exception {
      if (value != null && !value.isNull()) {
        return accumulate(this.state, value);
      }
      return this.state;
    }

    public ValueResult result(NodeList2 list) {
      return finish((AggregateState) list.getNode(position));
    }

    public int typeCode() {
      // -99 marks a missing column, as in the count accumulators, which pass none.
      return column == null ? -99 : column.getDataType();
    }

    public void load(NodeList2 list, int pos, boolean skipNulls) {
      this.position = pos;
      this.state = bind(list, pos, skipNulls);
    }
  }

  /**
   * Used for unrecognised function names; values are ignored and the state is returned as it is.
   */
  private class NullAccumulator extends Accumulator {

    public NullAccumulator(Column column) {
      super(column);
    }

    @Override
    public ValueResult accumulate(AggregateState state, ValueResult value) throws Exception {
      return state;
    }
  }

  /**
   * Adds values together; used for SUM and, through SumAccumulator, as the base of AVG.
   */
  private class FirstAccumulator extends Accumulator {

    public FirstAccumulator(Column column) {
      super(column);
    }

    @Override
    public ValueResult accumulate(AggregateState state, ValueResult value)
      throws Exception {
      // The first value is stored as is, except that int and short are widened to long and byte to
      // int, so later additions start from the wider type.
      if (state.isNull()) {
        // 1st value copied "as is" (except smaller integers are widened)
        Object longvals = value.getValue();
        if (value.typeIndex() == DataValue.TypeTag.INT.index()) {
          longvals = (long) (Integer) longvals;
        } else if (value.typeIndex() == DataValue.TypeTag.SHORT.index()) {
          longvals = (long) (Short) longvals;
        } else if (value.typeIndex() == DataValue.TypeTag.BYTE.index()) {
          longvals = (int) (Byte) longvals;
        }
        state.setValue(longvals);
      } else {

        // Each later value is added to the running total with add2; the count is incremented every
        // time so that averages can divide by it.
        Object source = DataValue.add2(state, value).getValue();
        state.setValue(source);
      }
      state.increment();
      return state;
    }

    @Override
    public int typeCode() {
      int val = super.typeCode();
      // Result type: code -6 becomes 4, codes 4 and 5 become -5 to match the widening above, and
      // other codes pass through.
      switch (val) {
        case -6:
          return 4;
        case 4:
        case 5:
          return -5;
        default:
          return val;
      }
    }
  }

  /**
   * Average: FirstAccumulator's running sum and count, divided in finish.
   */
  private class SumAccumulator extends FirstAccumulator {
    private int cachedType = -99;

    public SumAccumulator(Column column) {
      super(column);
    }

    protected long extract(AggregateState state) {
      return state.getCount();
    }

    protected Object toValue(ValueResult value) {
      return value.getValue();
    }

    @Override
    public ValueResult finish(AggregateState state) {
      // A group that received no non-null values keeps its null state.
      if (state == null || state.isNull()) {
        return state;
      }

      // sum divided by count
      ValueResult value = DataValue.divide2(state, extract(state));
      state.setValue(toValue(value));
      return state;
    }

    @Override
    public int typeCode() {
      if (cachedType != -99) {
        return cachedType;
      }

      int val = super.typeCode();
      // Keeps type code 3 and maps every other code to 8; the result is cached, with -99 meaning
      // not yet computed.
      cachedType = val == 3
        ? val
        : 8;

      return cachedType;
    }
  }

  private class VarianceAccumulator extends SumAccumulator {
    // keeps a running mean and the running sum of squared deviations,
    // both updated with each value.

    public VarianceAccumulator(Column column) {
      super(column);
    }

    @Override
    public AggregateState bind(NodeList2 list, int pos, boolean skipNulls) {
      // Fresh groups get a VarianceState, which also carries the running mean that accumulate
      // casts to.
      if (list.size() <= pos) {
        return new VarianceState(null);
      }
      return (AggregateState) list.getNode(pos);
    }

    @Override
    public ValueResult accumulate(AggregateState state, ValueResult value)
      throws Exception {
      VarianceState m = (VarianceState) state;
      // Welford update: n counts this value, the mean moves by the deviation over n, and the
      // product of the deviations before and after the move is added to the sum of squares. After
      // a first value 2 (mean 2, sum 0), a value 4 gives deviation 2, new mean 3, second deviation
      // 1, and sum 2.
      long n = m.getCount() + 1;
      ValueResult old_avg_value = m.getMean();
      ValueResult new_avg_value = DataValue.subtract(value, old_avg_value);

      ValueResult textValue =
        DataValue.add2(old_avg_value,
          DataValue.divide2(new_avg_value, n));
      m.setMean(textValue);

      ValueResult m_xvalue =
          DataValue.subtract(value, textValue);

      // Both deviations are cast to BigDecimal, so the value arithmetic must produce BigDecimal
      // here.
      BigDecimal timespattern = ((BigDecimal) new_avg_value.getValue())
          .multiply((BigDecimal) m_xvalue.getValue());

      ValueResult m2n = new ObjectValue(timespattern);

      Object overwrite =
        state.isNull()
          ? m2n.getValue() // init 1st
          : DataValue.add2(state, m2n).getValue();

      state.setValue(overwrite); // new m2n value
      state.increment();

      return state; // same instance
    }

    protected BigDecimal sqrt(BigDecimal m) {
      // The square root goes through double, so its precision is that of a double.
      return new BigDecimal(Math.sqrt(m.doubleValue()));
    }

    @Override
    public ValueResult finish(AggregateState state) {
      // super.finish divides the sum of squares by extract(state) and applies toValue. With the
      // values 2 and 4 this gives 1 when dividing by the count and 2 when dividing by the count
      // minus one.
      super.finish(state);
      // When the result type code is 8, the BigDecimal result is turned into a double.
      if (this.typeCode() == 8 && !state.isNull()) {
        state.setValue(((BigDecimal) state.getValue()).doubleValue());
      }
      return state;
    }

    @Override
    protected Object toValue(ValueResult value) {
      return value.getValue();
    }
  }

  /**
   * Used for STDEVP: the square root of the sum of squares over the count.
   */
  private class StdDevAccumulator
    extends VarianceAccumulator {
    public StdDevAccumulator(Column column) {
      super(column);
    }

    @Override
    protected Object toValue(ValueResult value) {
      return sqrt((BigDecimal) value.getValue());
    }
  }

  /**
   * Used for STDEV: the square root of MaxAccumulator's quotient over the count minus one; a null
   * quotient stays null.
   */
  private class AverageAccumulator
    extends MaxAccumulator {
    public AverageAccumulator(Column column) {
      super(column);
    }

    @Override
    protected Object toValue(ValueResult value) {
      if (value.isNull()) {
        return null;
      }
      return sqrt((BigDecimal) value.getValue());
    }
  }

  /**
   * Used for VAR: divides the sum of squares by the count minus one instead of the count.
   */
  private class MaxAccumulator
    extends VarianceAccumulator {
    public MaxAccumulator(Column column) {
      super(column);
    }

    @Override
    protected long extract(AggregateState state) {// count - 1
      return state.getCount() - 1;
    }
  }

  /**
   * Counts the values passed to accumulate and stores the count as an int; used for COUNT.
   */
  private class CountAccumulator
    extends Accumulator {

    private boolean skip;

    public CountAccumulator() {
      super(null);
    }

    protected Object toCount(AggregateState state) {
      return (int) state.getCount();
    }

    @Override
    public AggregateState bind(NodeList2 list, int pos, boolean skipNulls) {
      // The skip flag comes from attach's skipNulls argument; while it is true, accumulate leaves
      // the count unchanged.
      this.skip = skipNulls;

      if (list.size() <= pos) {
        // New count states start at 0 rather than null, so a group with no values finishes as 0.
        return new AggregateState(0);
      }
      return (AggregateState) list.getNode(pos);
    }

    @Override
    public ValueResult accumulate(AggregateState state,
                                     ValueResult value) throws Exception {

      if (skip) {
        return state;
      }

      state.increment();
      state.setValue(toCount(state));
      return state;
    }

    @Override
    public int typeCode() {
      return 4;
    }
  }

  /**
   * Counts the same way but stores the count as a long with type code -5; used for COUNT_BIG.
   */
  private class CountLongAccumulator
    extends CountAccumulator {
    private CountLongAccumulator() {
      super();
    }

    @Override
    protected Object toCount(AggregateState state) {
      return state.getCount(); // long count
    }

    @Override
    public int typeCode() {
      return -5;
    }
  }

  /**
   * Used for MIN: keeps the first value, then replaces it whenever the stored value compares
   * greater than the new one.
   */
  private class LastAccumulator extends Accumulator {

    public LastAccumulator(Column column) {
      super(column);
    }

    @Override
    public ValueResult accumulate(AggregateState state, ValueResult value)
      throws Exception {

      state.setValue(
        (state.isNull() // 1st value?
          ? value
          : (state.compareWith(value) > 0
          ? value
          : state) // keep the smaller value
        ).getValue());

      return state; // same instance
    }
  }

  /**
   * Used for MAX: keeps the first value, then replaces it whenever the stored value compares less
   * than the new one.
   */
  private class MinAccumulator extends Accumulator {

    public MinAccumulator(Column column) {
      super(column);
    }

    @Override
    public ValueResult accumulate(AggregateState state, ValueResult value)
      throws Exception {

      state.setValue(
        (state.isNull() // 1st value?
          ? value
          : (state.compareWith(value) < 0
          ? value
          : state) // keep the larger value
        ).getValue());

      return state; // same instance
    }
  }
}
