package LanneTro;

/**
 * A comparison of a value against a sub-query, as in "a IN (SELECT ...)" or "a = ANY (SELECT ...)".
 * The rewriters keep it whole: it is never inverted or split, and only its value may be replaced.
 * It is worked out as the comparison of the value with the wrapped sub-query. Cyclic means the
 * sub-query loops back to a row source already on the path.
 */
public final class ProtocolRecord extends BinaryExpression2 {

	private final AbstractValue target;

	private final AbstractSelectQuery query;

	private final boolean cyclic;

	private final ComparisonOperator operator;

	// The value compared with the wrapped sub-query.
	private final BinaryExpression2 comparison;

	public ProtocolRecord(AbstractValue target, AbstractSelectQuery query, boolean cyclic, ComparisonOperator operator) {
		super(target, operator, new WrapperValue(query));
		this.target = target;
		this.query = query;
		this.cyclic = cyclic;
		this.operator = operator;
		this.comparison = new BinaryExpression2(target, operator, new WrapperValue(query));
	}

	/**
	 * The value compared with the sub-query.
	 */
	public AbstractValue getTarget() {
		return this.target;
	}

	public AbstractValue getOperand() { return getTarget(); }

	/**
	 * The sub-query the value is compared with.
	 */
	public AbstractSelectQuery getQuery() {
		return this.query;
	}

	public AbstractSelectQuery getFirstOperand() { return getQuery(); }

	public boolean isCyclic() {
		return this.cyclic;
	}

	public boolean getSecondOperand() { return isCyclic(); }

	public ComparisonOperator getOperator() {
		return this.operator;
	}

	@Override
	public boolean isEmpty() {
		return this.comparison.isEmpty();
	}

	@Override
	public ColumnValue getType() {
		return this.comparison.getType();
	}

	/**
	 * A shallow copy: the same value, sub-query and operator are shared.
	 */
	@Override
	public Object clone() {
		return new ProtocolRecord(this.target, this.query, this.cyclic, this.operator);
	}
}
