package LanneTro;

/**
 * A comparison of two values, as in a WHERE or ON clause: left operand, operator, right operand,
 * and for LIKE an optional escape value. An operator the engine does not know is kept as text in
 * the custom operator.
 */
public class BinaryExpression2 extends Expression {

	/** The left operand. */
	private final AbstractValue left;

	/** The comparison operator. */
	private final ComparisonOperator operator;

	/** The operator text for custom operators, or null. */
	private final String customOperator;

	/** The right operand. */
	private final AbstractValue right;

	/** The escape value of a LIKE pattern, or null. */
	private final AbstractValue escape;

	public BinaryExpression2(AbstractValue left, ComparisonOperator operator, AbstractValue right) {
		this(left, operator, null, right, null);
	}

	public BinaryExpression2(AbstractValue left, ComparisonOperator operator, String customOperator, AbstractValue right) {
		this(left, operator, customOperator, right, null);
	}

	public BinaryExpression2(AbstractValue left, ComparisonOperator operator, String customOperator, AbstractValue right,
			AbstractValue escape) {
		this.left = left;
		this.operator = operator;
		this.customOperator = customOperator;
		this.right = right;
		this.escape = escape;
	}

	public AbstractValue getLeft() {
		return this.left;
	}

	public AbstractValue getOperand() { return getLeft(); }

	public AbstractValue getLeftOperand() { return getLeft(); }

	public AbstractValue getLeftExpression() { return getLeft(); }

	public AbstractValue getLeftValue() { return getLeft(); }

	public AbstractValue getRight() {
		return this.right;
	}

	public AbstractValue getRightOperand() { return getRight(); }

	public AbstractValue getRightValue() { return getRight(); }

	public ComparisonOperator getOperator() {
		return this.operator;
	}

	public ComparisonOperator getKind() { return getOperator(); }

	public String getCustomOperator() {
		return this.customOperator;
	}

	public String getModifier() { return getCustomOperator(); }

	public String getFlags() { return getCustomOperator(); }

	public String getOperatorFlags() { return getCustomOperator(); }

	public AbstractValue getEscape() {
		return this.escape;
	}

	public AbstractValue getOptions() { return getEscape(); }

	/**
	 * True when the left operand is a parameter such as @p1.
	 */
	public boolean isLeftParameter() {
		return this.left instanceof ResourceBinding;
	}

	public boolean isRightParameter() {
		return this.right instanceof ResourceBinding;
	}

	/**
	 * The name of the column on the left, or null when the left operand is not a column.
	 */
	public String getLeftColumnName() {
		return (this.left instanceof QualifiedObject) ? ((QualifiedObject) this.left).getName() : null;
	}

	public String getColumnName() { return getLeftColumnName(); }

	public String getRightColumnName() {
		return (this.right instanceof QualifiedObject) ? ((QualifiedObject) this.right).getName() : null;
	}

	/**
	 * A comparison can be worked out here only when both operands are.
	 */
	@Override
	public boolean isEmpty() {
		if (ComparisonOperator.FALSE == this.operator)
			return true;
		if (this.left == null || this.right == null)
			return false;
		return this.left.isEmpty() && this.right.isEmpty();
	}

	/**
	 * Evaluates the comparison of two constant operands.
	 *
	 * @return a boolean value, or the null value when the comparison can't be computed here.
	 */
	@Override
	public ColumnValue getType() {
		if (ComparisonOperator.FALSE == this.operator)
			return new ColumnValue(DataType2.BOOLEAN, "FALSE");
		if (!isEmpty())
			return ColumnValue.getNull();

		final ColumnValue val1 = this.left.getType();
		final ColumnValue val2 = this.right.getType();
		final boolean null1 = val1 == null || DataType2.NULL == val1.getType();
		final boolean null2 = val2 == null || DataType2.NULL == val2.getType();

		Boolean result = null;
		if (ComparisonOperator.IS == this.operator)
			result = Boolean.valueOf(null1 == null2 && (null1 || compare(val1, val2) == 0));
		else if (ComparisonOperator.IS_NOT == this.operator)
			result = Boolean.valueOf(!(null1 == null2 && (null1 || compare(val1, val2) == 0)));
		else if (null1 || null2)
			return ColumnValue.getNull();
		else if (ComparisonOperator.EQUAL == this.operator)
			result = Boolean.valueOf(compare(val1, val2) == 0);
		else if (ComparisonOperator.NOT_EQUAL == this.operator)
			result = Boolean.valueOf(compare(val1, val2) != 0);
		else if (ComparisonOperator.BIGGER == this.operator)
			result = Boolean.valueOf(compare(val1, val2) > 0);
		else if (ComparisonOperator.BIGGER_EQUAL == this.operator)
			result = Boolean.valueOf(compare(val1, val2) >= 0);
		else if (ComparisonOperator.SMALLER == this.operator)
			result = Boolean.valueOf(compare(val1, val2) < 0);
		else if (ComparisonOperator.SMALLER_EQUAL == this.operator)
			result = Boolean.valueOf(compare(val1, val2) <= 0);
		else if (ComparisonOperator.LIKE == this.operator)
			result = Boolean.valueOf(matchesLike(val1.getString((String) null), val2.getString((String) null)));

		// IN, NOT IN, CONTAINS and custom operators are left to the data source.
		if (result == null)
			return ColumnValue.getNull();
		return new ColumnValue(DataType2.BOOLEAN, result.booleanValue() ? "TRUE" : "FALSE");
	}

	/**
	 * Numbers compare by value; anything else compares as text.
	 */
	private static int compare(ColumnValue val1, ColumnValue val2) {
		final String s1 = val1.getString((String) null);
		final String s2 = val2.getString((String) null);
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
		if (this.escape != null && this.escape.getType() != null)
			esc = this.escape.getType().getString((String) null);
		final char escChar = (esc == null || esc.length() == 0) ? 0 : esc.charAt(0);
		final StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			final char c = pattern.charAt(i);
			if (escChar != 0 && c == escChar && i + 1 < pattern.length())
				regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
			else if (c == '%')
				regex.append(".*");
			else if (c == '_')
				regex.append('.');
			else
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.DOTALL).matcher(value).matches();
	}

	/**
	 * Clones the expression; operands are shared with the copy.
	 */
	@Override
	public Object clone() {
		return new BinaryExpression2(this.left, this.operator, this.customOperator, this.right, this.escape);
	}

	// Nothing to copy: all state is set by the constructor.
	@Override
	protected void copyFrom(Expression source) {
	}
}
