package LanneTro;

/**
 * AND/OR node of a condition tree, evaluated with three-valued logic; the column name comes from
 * the join's table when one is given.
 */
public class LogicalExpression extends BinaryExpression {

	private LogicalExpression2 expression;

	private String columnName;

	private boolean nullable;

	public LogicalExpression(LogicalExpression2 expression, TreeNode3 parent,
			Constraint col, boolean nullable) {
		super("LOGICAL", parent);

		this.expression = expression;
		setExpression(expression);

		SqlIdentifier sqlId = col == null ? null : col.getIdentifier();
		this.columnName = sqlId == null ? null : sqlId.getAlias();
		this.nullable = nullable;
	}

	public LogicalOp getOperator() {
		return expression.getOperator();
	}

	/**
	 * UNKNOWN operands propagate; an operator other than AND or OR fails the assertion.
	 */
	@Override
	protected Value combine(Value left, Value right) {
		if (expression.getOperator() == LogicalOp.And) {
			return TriStateValue.and(left, right);
		} else if (expression.getOperator() == LogicalOp.Or) {
			return TriStateValue.or(left, right);
		}
		AssertUtil.assertTrue(false);
		return TriStateValue.UNKNOWN;
	}

	@Override
	protected Value combineAlt(Value left, Value right) {
		return combine(left, right);
	}

	@Override
	public boolean isNullable() {
		return super.isNullable() || nullable;
	}

	@Override
	public boolean hasColumnName() {
		return columnName != null || super.hasColumnName();
	}

	@Override
	public String getColumnName() {
		return columnName != null ? columnName : super.getColumnName();
	}
}
