package LanneTro;

/**
 * Leaf of an expression tree for a literal token: a number ("true" and "false" already arrive as
 * "1" and "0") evaluates to its Double value; any other literal stays text.
 */
class NumericConstant extends ExpressionEvaluator {

	private String literal;

	int code;

	public NumericConstant(int code, String literal, int flags) {
		super(flags);
		this.code = code;
		this.literal = literal;
	}

	@Override
	protected Object evaluateTokens(String[] tokens) throws EvalException {
		try {
			return Double.valueOf(literal);
		} catch (NumberFormatException e) {
			return literal;
		}
	}

	@Override
	public int getIndex() {
		return code;
	}
}
