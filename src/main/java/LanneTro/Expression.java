package LanneTro;

/**
 * An expression over bound values. getType evaluates it, and copyFrom lets clone take over the
 * state of another instance of the same kind.
 */
public abstract class Expression extends AbstractValue {

	/*
	 * The expressions give their value and whether it can be worked out without data under two
	 * names each: getType and evaluateLiteral, isEmpty and evaluate. Each name hands on to the
	 * other, so every expression implements one of each pair.
	 */

	/**
	 * Evaluates this expression.
	 *
	 * @return the resulting value.
	 */
	public ColumnValue getType() { return evaluateLiteral(); }

	public ColumnValue evaluateLiteral() { return getType(); }

	public boolean isEmpty() { return evaluate(); }

	public boolean evaluate() { return isEmpty(); }

	/**
	 * The base holds no state of its own; expressions with state copy it from the source.
	 */
	protected void copyFrom(Expression source) {
	}

	@Override
	protected void copyFrom(AbstractValue source) {
		copyFrom((Expression) source);
	}

	/**
	 * Resolves the references below this expression; the base has none of its own to resolve.
	 */
	public void resolve() throws Exception {
	}

	/**
	 * Passes the expressions this one is made of to the visitor; an expression that is not made
	 * of others passes itself.
	 */
	public void collect(ElementVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	public void accept(ElementVisitor visitor) throws Exception { collect(visitor); }

	public boolean isEmptyFlag() { return isEmpty(); }

	/**
	 * The base holds nothing to release; an expression that holds something releases it here.
	 */
	public void close() throws Exception {
	}
}
