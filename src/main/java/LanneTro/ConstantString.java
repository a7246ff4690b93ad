/*
 * An evaluator that ignores its tokens and always yields the string given at construction,
 * reporting its code as its index.
 */
package LanneTro;

class ConstantString extends ExpressionEvaluator {

	private String constant;

	int code;

	public ConstantString(int code, String constant, int tokenCount) {
		super(tokenCount);
		this.code = code;
		this.constant = constant;
	}

	@Override
	protected Object evaluateTokens(String[] tokens) throws EvalException {
		return constant;
	}

	@Override
	public int getIndex() {
		return code;
	}
}
