/*
 * Logical NOT over one operand. Resolving and visitor collection pass through to the operand only
 * when it is an Expression, and getType flips a boolean operand value. It never reports itself
 * constant, and clone copies an Expression operand while sharing any other kind.
 */
package LanneTro;

public final class NegatedExpression
	extends Expression
{
	private final AbstractValue operand;

	public NegatedExpression(AbstractValue operand) {
		this.operand = operand;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

	@Override
	public void resolve()
		throws Exception
	{
		if (operand instanceof Expression) {
			((Expression)operand).resolve();
		}
	}

	@Override
	public boolean isEmpty() {
		return operand.isEmpty();
	}

	@Override
	public ColumnValue getType() {
		// A result is computed only when the operand reports isEmpty and its value is BOOLEAN;
		// every other case yields the null value.
		if (operand.isEmpty()) {
			ColumnValue value = operand.getType();
			if (DataType2.BOOLEAN == value.getType()) {
				// If reading the boolean throws, it counts as false, so the result becomes TRUE.
				boolean isTrue = false;	// assume false
				try {
					isTrue = value.getBoolean(false);
				}
				catch (Exception x) {}
				if (isTrue) {
					return new ColumnValue(DataType2.BOOLEAN, "FALSE");
				}
				return new ColumnValue(DataType2.BOOLEAN, "TRUE");
			}
		}
		return ColumnValue.getNull();
	}

	@Override
	public void collect(ElementVisitor visitor)
		throws Exception
	{
		if (operand instanceof Expression) {
			((Expression)operand).collect(visitor);
		}
	}

	public AbstractValue getOperand() {
		return operand;
	}

	@Override
	public Object clone() {
		AbstractValue operand = getOperand();
		if (operand instanceof Expression) {
			operand = (AbstractValue)((Expression)operand).clone();
		}
		return new NegatedExpression(operand);
	}
}
