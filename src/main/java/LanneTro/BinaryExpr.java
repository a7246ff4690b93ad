package LanneTro;

/**
 * 
 * Represents an expression built from a binary operator and two operand
 * expressions.
 *
 */
public final class BinaryExpr extends Expression {
	
	/** The operator composing the binary expression. */
	private final ArithmeticOperator operator;
	
	/** The left parameter of the binary expression. */
	private final AbstractValue left;
	
	/** The right parameter of the binary expression. */
	private final AbstractValue right;
	
	/**
	 * 
	 * Creates a new instance of this class.
	 * 
	 * @param theOp the operator composing the binary expression.
	 * @param theLeft the left parameter of the binary expression.
	 * @param theRight the right parameter of the binary expression.
	 */
	public BinaryExpr(ArithmeticOperator theOp, AbstractValue theLeft, AbstractValue theRight) {
		this.operator = theOp;
		this.left = theLeft;
		this.right = theRight;
	}
	
	/**
	 * 
	 * Returns the operator composing the binary expression.
	 * 
	 * @return the operator composing the binary expression.
	 */
	public ArithmeticOperator getOperator() {
		return this.operator;
	}
	
	/**
	 * 
	 * Returns the operator symbol composing the binary expression.
	 * 
	 * @return The operator symbol composing the binary expression.
	 */
	public String getOperatorSymbol() {
		String op = null;
		
		if (ArithmeticOperator.PLUS == this.operator)
			op = "+";
		else if (ArithmeticOperator.MINUS == this.operator)
			op = "-";
		else if (ArithmeticOperator.MULTIPLY == this.operator)
			op = "*";
		else if (ArithmeticOperator.DIVIDE == this.operator)
			op = "/";
		else if (ArithmeticOperator.MODULUS == this.operator)
			op = "%";
		else if (ArithmeticOperator.CONCAT == this.operator)
			op = "||";
		
		return op;
	}
	
	/**
	 * 
	 * Returns a flag indicating whether or not this expression is empty.
	 * 
	 * @return True if this expression is empty, false otherwise.
	 */
	@Override
	public boolean isEmpty() {
		// An expression with a missing operand reports false here, which makes getType return the
		// null value.
		if (this.left == null || this.right == null)
			return false;
		
		return this.left.isEmpty() && this.right.isEmpty();
	}
	
	/**
	 * 
	 * Evaluates this expression.
	 * 
	 * @return the resulting value, or the null value if it can't be computed.
	 */
	@Override
	public ColumnValue getType() {
		// Evaluation proceeds only when isEmpty() is true, i.e. both operands report empty.
		if (!isEmpty())
			return ColumnValue.getNull();
		
		final ColumnValue val1 = this.left.getType();
		if (val1 == null || DataType2.NULL == val1.getType())
			return ColumnValue.getNull();
		
		final ColumnValue val2 = this.right.getType();
		if (val2 == null || DataType2.NULL == val2.getType())
			return ColumnValue.getNull();
		
		// Each operand is evaluated again here, so getType runs twice per side.
		final String s1 = this.left.getType().getString((String)null);
		final String s2 = this.right.getType().getString((String)null);
		
		// Concatenation uses the string forms directly and never goes through number conversion.
		if (ArithmeticOperator.CONCAT == this.operator)
			return new ColumnValue(DataType2.STRING, s1 + s2);
		
		double d1 = 0.0;
		// A conversion failure leaves the operand at 0.0, so "abc" + 2 yields 2.0.
		try {
			d1 = FunctionUtil.toDouble(s1, 0.0);
		} catch (Exception ex) { }
		
		double d2 = 0.0;
		try {
			d2 = FunctionUtil.toDouble(s2, 0.0);
		} catch (Exception ex) { }
		
		double result = 0.0;
		if (ArithmeticOperator.PLUS == this.operator)
			result = d1 + d2;
		else if (ArithmeticOperator.MINUS == this.operator)
			result = d1 - d2;
		else if (ArithmeticOperator.MODULUS == this.operator)
			result = d1 % d2;
		else if (ArithmeticOperator.MULTIPLY == this.operator)
			result = d1 * d2;
		else if (ArithmeticOperator.DIVIDE == this.operator)
			result = d1 / d2;
		
		// An operator not listed above leaves result at 0.0.
		return new ColumnValue(8, Double.valueOf(result), null);
	}
	
	/**
	 * 
	 * Returns the left parameter of this binary expression.
	 * 
	 * @return the left parameter of this binary expression.
	 */
	public AbstractValue getLeft() {
		return this.left;
	}
	
	/**
	 * 
	 * Returns the right parameter of this binary expression.
	 * 
	 * @return the right parameter of this binary expression.
	 */
	public AbstractValue getRight() {
		return this.right;
	}
	
	/**
	 * Clones an expression.
	 *
	 * @return The cloned expression.
	 */
	@Override
	public Object clone() {
		// Operands are shared, not cloned, with the copy.
		final BinaryExpr expr = new BinaryExpr(this.operator, this.left, this.right);
		return expr;	
	}
	
	// Nothing to copy for this expression.
	@Override
	protected void copyFrom(Expression exprSource) {
	
	}
	
}
