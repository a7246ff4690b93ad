/*
 * Computes one aggregate over the rows of a group and describes the column it yields. replaceChild
 * supplies the single argument and turns a '*' column reference into the constant 1. accept must
 * run after that, because it resolves the argument and then picks an accumulator by the function
 * name, ignoring case. For each group, insertRow binds the accumulator to a counter held at a slot
 * of the row context. resolve feeds each row's argument into that counter, and resolveAlt or
 * completeRow reads the finished value back from the same slot. The inner accumulator classes
 * share this flow and differ only in how a value is added, finished and typed.
 */
package LanneTro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Aggregate function column. Accumulates the values of its single argument
 * over the rows of a group (COUNT, AVG, SUM, MIN, MAX, variance and standard
 * deviation) and describes the resulting column.
 */
class AggregateFunction2 extends BaseTreeNode implements
    RowSource {
  /**
   * Chosen by accept and null until then, so getFieldInfo, resolve and the bind in insertRow all
   * need accept to have run first.
   */
  private AggregateState accumulator;
  private FunctionCall2 owner;
  /**
   * The single argument, set only through replaceChild; null means no argument has been given yet.
   */
  private StatusSource argument;
  /**
   * These two positions are only stored and returned, by setDepth/getDepth and setIndex/getIndex.
   */
  private int tableIndex;
  private int columnIndex;
  /**
   * Built once by getFieldInfo and returned on every later call.
   */
  private ColumnInfo2 cachedInfo;

  // Indicates whether aggregate function was called with * argument
  private boolean starArgument = false;

  // Context2 associated with this aggregate column
  private Context2 rowSource;

  public AggregateFunction2(FunctionCall2 function, TreeNode3 descriptor) {
    super(function.getName(), descriptor);
    this.owner = function;
    setFunction(function);
  }

  @Override
  public void insertRow(Context2 rows, int end, boolean bypass) {
    accumulator.bind(rows, end, bypass);
    // Kept so that getCurrentRow returns the context of the group bound last.
    rowSource = rows;
  }

  @Override
  public void accept(DataSourceSession session) throws Exception {
    // The argument is visited before the accumulator is chosen, so its column info is available to
    // the constructors below.
    Assertions.assertTrue(argument != null);
    argument.accept(session);

    if (StringUtil2.equalsIgnoreCase(getName(), AggregateFunction.COUNT_NAME)) {
      accumulator = new CountAccumulator();
    } else if (StringUtil2.equalsIgnoreCase(getName(),
        AggregateFunction.COUNT_BIG_NAME)) {
      // COUNT_BIG counts like COUNT but keeps the count as a long and reports kind -5.
      accumulator = new CountStarAccumulator();
    } else {
      // Only the two count forms accept '*'; for every other name the argument would be the
      // constant 1, so it is refused here.
      if (starArgument) {
        throw new Exception("Aggregate function " + getName().toUpperCase()
            + " cannot contain '*' argument");
      }
      if (StringUtil2.equalsIgnoreCase(getName(), AggregateFunction.AVG_NAME)) {
        accumulator = new AverageAccumulator(
            argument.getColumnInfo(-1));
      } else if (StringUtil2.equalsIgnoreCase(getName(),
          AggregateFunction.VAR_NAME)) {
        // VAR divides the sum of squared differences by count minus one, and VARP divides it by
        // the count itself.
        accumulator = new MinusOneCounter(
            argument.getColumnInfo(-1));
      } else if (StringUtil2.equalsIgnoreCase(getName(),
          AggregateFunction.VARP_NAME)) {
        accumulator = new VarianceAccumulator(
            argument.getColumnInfo(-1));
      } else if (StringUtil2.equalsIgnoreCase(getName(),
          AggregateFunction.STDEV_NAME)) {
        // STDEV and STDEVP take the square root of the VAR and VARP results respectively.
        accumulator = new NullableSqrtAccumulator(
            argument.getColumnInfo(-1));
      } else if (StringUtil2.equalsIgnoreCase(getName(), AggregateFunction.STDEVP_NAME)) {
        accumulator = new SqrtAccumulator(
            argument.getColumnInfo(-1));
      } else if (StringUtil2.equalsIgnoreCase(getName(),
          AggregateFunction.MAX_NAME)) {
        accumulator = new MaxAccumulator(
            argument.getColumnInfo(-1));
      } else if (StringUtil2.equalsIgnoreCase(getName(),
          AggregateFunction.MIN_NAME)) {
        accumulator = new MinAccumulator(
            argument.getColumnInfo(-1));
      } else if (StringUtil2.equalsIgnoreCase(getName(), AggregateFunction.SUM_NAME)) {
        accumulator = new SumAccumulator(argument.getColumnInfo(-1));
      } else {
        // An unmatched name gets an accumulator that never changes its counter, so the value stays
        // as select created it.
        accumulator = new PassThroughAccumulator(
            argument.getColumnInfo(-1));
      }
    }
  }

  @Override
  public Operator resolve(Context2 rows) throws Exception {
    // With '*', every row passes a non-null constant, so each row is counted.
    Operator operand = starArgument ? NullValue.CONSTANT : (Operator) argument
        .resolve(rows);
    // Returns the running counter after this row is added, before finish is applied.
    return accumulator.evaluate(operand);
  }

  @Override
  public Operator resolveAlt(Context2 rows) throws Exception {
    // Applies finish to the counter at the slot bound by insertRow, for example dividing an AVG
    // sum by its count.
    return accumulator.currentValue(rows);
  }

  @Override
  public void replaceChild(StatusSource current,
                           StatusSource alternative) {
    if (starArgument) {
      // Reject replacement if '*' already received
      return;
    }
    // A '*' reference turns on the flag that makes accept refuse every name except the count
    // forms.
    if (alternative != null
        && alternative instanceof ConnectionHandle2
        && StringUtil2.equalsIgnoreCase(
        ((ConnectionHandle2) alternative).getName2(), "*")) {
      starArgument = true;
      // Change to "1"
      alternative = new BaseOperator(new ResourceBinding(
          DataType2.NUMBER, "1"), this, getName());
    }
    this.argument = alternative;
  }

  @Override
  public List<StatusSource> getChildren() {
    // Returns null rather than an empty list when no argument has been given.
    if (argument == null) {
      return null;
    } else {
      List<StatusSource> result = new ArrayList<StatusSource>();
      result.add(argument);
      return result;
    }
  }

  @Override
  public int hashCode() {
    // Reuse standard hash code implementation
    return super.hashCode();
  }

  @Override
  public boolean isDeterministic() {
    // Without an argument the column is reported as non-deterministic.
    return argument != null && argument.isDeterministic();
  }

  @Override
  public boolean isOpen() {
    return false;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public String getTooltip() {
    // Delegates to the argument, so replaceChild must have run first.
    return argument.getTooltip();
  }

  @Override
  public boolean hasMoreRows() {
    // True for AVG and also for VAR, VARP, STDEV and STDEVP, because their accumulators all extend
    // AverageAccumulator.
    return accumulator != null
        && accumulator instanceof AverageAccumulator;
  }

  @Override
  public boolean isOpen3() {
    // Compares against the literal name COUNT, not against a constant from AggregateFunction.
    return StringUtil2.equalsIgnoreCase(getName(),
        "COUNT");
  }

  @Override
  public String getText() {
    String cast = owner.getAlias();
    // Uses the function's alias when it is not empty, and otherwise a name from TypeResolver.
    return StringUtil2.isEmpty(cast) ? TypeResolver
        .resolveTypeName(owner) : cast;
  }

  @Override
  public int getDepth() {
    return tableIndex;
  }

  @Override
  public void setDepth(int pos) {
    this.tableIndex = pos;
  }

  @Override
  public int getIndex() {
    return columnIndex;
  }

  @Override
  public void setIndex(int pos) {
    this.columnIndex = pos;
  }

  @Override
  public TreeNode3[] getSiblings() {
    // The column is its own only sibling.
    return new TreeNode3[]{this};
  }

  @Override
  protected ColumnInfo2 getFieldInfo() {
    if (cachedInfo != null) {
      return cachedInfo;
    }

    // The kind comes from the accumulator, so SUM over a SMALLINT column reports -5 and COUNT
    // reports 4.
    int kind = accumulator.getKind();
    int size = ColumnSizer.getDisplaySize(kind);
    int decimals = ColumnSizer.getScale(kind);
    int precision = ColumnSizer.getPrecision(kind, decimals);
    String typeName = "UNKNOWN";
    try {
      // If the type name lookup throws, the column keeps the name UNKNOWN instead of failing.
      typeName = ColumnSizer.getTypeName(kind, "");
    } catch (Exception ignored) {
    }
    // The empty strings and flags are the same for every aggregate; only the name, text, kind and
    // sizes vary.
    cachedInfo = new ColumnInfo2(-1, "", "", "", "", "", getName(),
        getText(), kind, size, precision, decimals, typeName, false,
        false, false, true, true, false, false, null, null, null);
    return cachedInfo;

  }

  @Override
  public boolean isClosed() {
    return false;
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public Context2 getCurrentRow() {
    return rowSource;
  }

  /**
   * The accumulator's finish works on the counter in the row, so an average is divided by its
   * count here.
   */
  @Override
  public void completeRow(Context2 row) {
    accumulator.currentValue(row);
  }

  /**
   * Holds the running counter of the group bound last and the slot it came from. Subclasses
   * override accumulate, finish, select and getKind.
   */
  private abstract class AggregateState {
    private ColumnInfo2 column;
    private LongCounter counter;
    private int index;

    protected AggregateState(ColumnInfo2 column) {
      this.column = column;
    }

    public abstract Operator accumulate(LongCounter counter,
                                        Operator operand) throws Exception;

    /**
     * By default the accumulated counter is the result; AVG and the variance forms divide here.
     */
    public Operator finish(LongCounter counter) {
      return counter;
    }

    public LongCounter select(Context2 rows,
                                     int pos, boolean bypass) {
      // A slot beyond the context's size gets a fresh null counter, and the counter is not added
      // to rows here.
      if (rows.size() <= pos) {
        return new LongCounter(null);
      } else {
        return (LongCounter) rows.get(pos);
      }
    }

    public Operator evaluate(Operator operand) throws Exception {
      // Skipping a null also leaves the count unchanged, so AVG over 2, null, 4 divides 6 by 2 and
      // gives 3.
      if (operand == null || operand.isNull()) {
        // Null values are not accumulated
        return counter;
      } else {
        return accumulate(counter, operand);
      }
    }

    public Operator currentValue(Context2 rows) {
      // Reads the slot at the index from the last bind, looked up in the context passed in.
      return finish((LongCounter) rows.get(index));
    }

    public int getKind() {
      // Gives -99 when there is no column info, as for the count forms, which override getKind.
      return column == null ? -99 : column.getType();
    }

    public void bind(Context2 rows, int index, boolean bypass) {
      this.index = index;
      // bypass matters only to CountAccumulator, which records it in select.
      counter = select(rows, index, bypass);
    }
  }

  private class PassThroughAccumulator extends AggregateState {

    public PassThroughAccumulator(ColumnInfo2 column) {
      super(column);
    }

    @Override
    public Operator accumulate(LongCounter counter,
                                      Operator operand) throws Exception {
      // Leaves the counter as it is and ignores the operand.
      return counter;
    }
  }

  private class SumAccumulator extends AggregateState {

    public SumAccumulator(ColumnInfo2 column) {
      super(column);
    }

    @Override
    public Operator accumulate(LongCounter counter,
                                      Operator operand) throws Exception {
      // The first non-null value seeds the sum, and INT and SHORT values are stored as long so
      // later additions use the wider type.
      if (counter.isNull()) {

        Object value = operand.getValue();

        if (operand.getTypeIndex() == TypedValue2.TypeTag.INT.getOrdinal()) {
          value = ((Integer) value).longValue();
        } else if (operand.getTypeIndex() == TypedValue2.TypeTag.SHORT
            .getOrdinal()) {
          value = ((Short) value).longValue();
        } else if (operand.getTypeIndex() == TypedValue2.TypeTag.BYTE
            .getOrdinal()) {
          value = ((Byte) value).intValue();
        }
        counter.setValue(value);
      } else {
        // Later values are added to the stored sum with TypedValue2.add; for example, 5 then 7
        // gives 12.
        counter.setValue(TypedValue2.add(counter, operand)
            .getValue());
      }

      // Count the accumulated row
      counter.increment();
      // The count incremented above is what lets AverageAccumulator divide this same sum.
      return counter;
    }

    @Override
    public int getKind() {
      // Kinds other than the three listed pass through unchanged.
      int kind = super.getKind();
      // Widen TINYINT to INTEGER and INTEGER, SMALLINT to BIGINT
      // to prevent overflow
      switch (kind) {
        case -6:
          return 4;
        case 4:
        case 5:
          return -5;
        default:
          return kind;
      }
    }
  }

  private class CountAccumulator extends AggregateState {
    /**
     * Set on each select and read by accumulate, so it applies to the group bound last.
     */
    private boolean bypass;

    public CountAccumulator() {
      super(null);
    }

    protected Object readValue(LongCounter counter) {
      // COUNT narrows the long count to int, which matches kind 4.
      return (int) counter.getCount();
    }

    @Override
    public LongCounter select(Context2 rows,
                                     int pos, boolean bypass) {
      this.bypass = bypass;

      if (rows.size() <= pos) {
        // Starts at 0 rather than null, so a group with no non-null values reports 0.
        return new LongCounter(Integer.valueOf(0));
      } else {
        return (LongCounter) rows.get(pos);
      }
    }

    @Override
    public Operator accumulate(LongCounter counter,
                                      Operator operand) throws Exception {
      // Do not count while bypassing
      if (bypass) {
        return counter;
      }
      // Only the count matters: the operand's value is ignored, and the stored value is refreshed
      // after each increment.
      counter.increment();
      counter.setValue(readValue(counter));
      return counter;
    }

    @Override
    public int getKind() {
      return 4;
    }
  }

  private class CountStarAccumulator extends CountAccumulator {

    @Override
    protected Object readValue(LongCounter counter) {
      // Returns the count as a long, without narrowing it.
      return counter.getCount();
    }

    @Override
    public int getKind() {
      return -5;
    }
  }

  private class AverageAccumulator extends SumAccumulator {

    /**
     * -99 marks the kind as not yet computed.
     */
    private int kindCache = -99;

    public AverageAccumulator(ColumnInfo2 operand) {
      super(operand);
    }

    protected long readValue(LongCounter counter) {
      // The divisor used by finish; the variance subclasses override it.
      return counter.getCount();
    }

    protected Object toStorable(Operator operand) {
      // Hook applied to the quotient before it is stored; the standard deviation forms take its
      // square root here.
      return operand.getValue();
    }

    @Override
    public Operator finish(LongCounter counter) {
      // A null counter, left when no non-null value arrived, stays null instead of being divided.
      if (counter == null || counter.isNull()) {
        return counter;
      } else {
        // For example, a sum of 12 with a count of 3 stores 4.
        counter.setValue(toStorable(TypedValue2.divide(
            counter, readValue(counter))));
        return counter;
      }
    }

    @Override
    public int getKind() {
      if (kindCache != -99) { // already computed?
        return kindCache;
      }

      // Average stays DECIMAL for DECIMAL fields, otherwise it is DOUBLE
      kindCache = super.getKind() == 3 ? 3 : 8;
      return kindCache;
    }
  }

  private class MinusOneCounter extends VarianceAccumulator {

    public MinusOneCounter(ColumnInfo2 operand) {
      super(operand);
    }

    @Override
    protected long readValue(LongCounter counter) {
      // The sample form: with 2 values, the sum of squared differences is divided by 1.
      return counter.getCount() - 1;
    }
  }

  private class VarianceAccumulator extends AverageAccumulator {

    public VarianceAccumulator(ColumnInfo2 operand) {
      super(operand);
    }

    @Override
    public LongCounter select(Context2 rows,
                                     int pos, boolean bypass) {
      if (rows.size() <= pos) {
        // A new slot gets a VarianceCounter, which also tracks the running mean that accumulate
        // needs.
        return new VarianceCounter(null);
      } else {
        return (LongCounter) rows.get(pos);
      }
    }

    @Override
    public Operator accumulate(LongCounter counter, Operator operand)
        throws Exception {
      // Running mean and sum of squared differences
      VarianceCounter state = (VarianceCounter) counter;
      // k counts the values including this one; it is the divisor before counter.increment updates
      // the stored count.
      long k = state.getCount();
      k++;
      Operator oldM = state.getMean();

      //M(k) = M(k-1) + (x(k) - M(k-1)) / k
      Operator temp = TypedValue2.subtract(operand, oldM);
      // For 2 then 4: the first step makes the mean 2 with a product of 0; the second has a
      // difference of 2, a new mean of 3 and a second difference of 1, so 2 is added to the sum.
      Operator newM = TypedValue2.add(oldM, TypedValue2.divide(temp, k));

      // CS(k) = CS(k-1) + (x(k) - M(k-1)) * (x(k) - M(k))
      state.setMean(newM);
      Operator temp2 = TypedValue2.subtract(operand, newM);
      // Both differences must hold BigDecimal values, as these casts require.
      BigDecimal multiResult = ((BigDecimal) temp.getValue())
          .multiply((BigDecimal) temp2.getValue());
      Operator result = new CodedValue(multiResult);
      // The first product seeds the sum, and later products are added to it.
      counter
          .setValue(counter.isNull() ? result.getValue()
              : TypedValue2.add(counter, result)
              .getValue());
      counter.increment();
      return counter;
    }

    // Used by the standard deviation variants
    protected BigDecimal sqrt(BigDecimal value) {
      // Goes through double, so the root keeps only double precision.
      return new BigDecimal(Math.sqrt(value.doubleValue()));
    }

    @Override
    public Operator finish(LongCounter counter) {

      // Divides by the count, or by count minus one, and applies toStorable; in the 2, 4 example
      // VARP gives 1 and VAR gives 2.
      super.finish(counter);
      // For non-DECIMAL inputs the BigDecimal result is stored as a double to match kind 8.
      if (getKind() == 8 && !counter.isNull()) {
        counter.setValue(((BigDecimal) counter.getValue())
            .doubleValue());
      }
      return counter;
    }

    @Override
    protected Object toStorable(Operator operand) {
      return operand.getValue();
    }
  }

  private class NullableSqrtAccumulator extends MinusOneCounter {

    public NullableSqrtAccumulator(ColumnInfo2 operand) {
      super(operand);
    }

    @Override
    protected Object toStorable(Operator operand) {
      if (operand.isNull()) { // if original value is null
                              // return null
        return null;
      }
      // STDEV of the 2, 4 example is sqrt(2), about 1.414.
      return sqrt((BigDecimal) operand.getValue());
    }
  }

  private class SqrtAccumulator extends VarianceAccumulator {

    public SqrtAccumulator(ColumnInfo2 operand) {
      super(operand);
    }

    @Override
    protected Object toStorable(Operator operand) {
      // STDEVP of the 2, 4 example is sqrt(1), which is 1.
      return sqrt((BigDecimal) operand.getValue());
    }
  }

  private class MaxAccumulator extends AggregateState {

    public MaxAccumulator(ColumnInfo2 operand) {
      super(operand);
    }

    @Override
    public Operator accumulate(LongCounter counter,
                                      Operator operand) throws Exception {
      Operator value = null;
      // A compareTo3 result below zero means the stored maximum is smaller, so the operand
      // replaces it; for example, 5 then 7 keeps 7.
      if (counter.isNull()) {
        value = operand;
      } else if (counter.compareTo3(operand) < 0) {
        value = operand;
      } else {
        value = counter;
      }
      counter.setValue(value.getValue());
      return counter;
    }
  }

  private class MinAccumulator extends AggregateState {

    public MinAccumulator(ColumnInfo2 operand) {
      super(operand);
    }

    @Override
    public Operator accumulate(LongCounter counter,
                                      Operator operand) throws Exception {
      Operator value = null;
      // The reversed test keeps the smaller value; for example, 5 then 3 keeps 3.
      if (counter.isNull()) {
        value = operand;
      } else if (counter.compareTo3(operand) > 0) {
        value = operand;
      } else {
        value = counter;
      }
      counter.setValue(value.getValue());
      return counter;
    }
  }

}
