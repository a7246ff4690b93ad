package LanneTro;

/**
 * An expression over bound values. getType evaluates it, and copyFrom lets clone take over the
 * state of another instance of the same kind.
 */
public abstract class Expression {

	/**
	 * Evaluates this expression.
	 *
	 * @return the resulting value.
	 */
	public abstract ColumnValue getType();

	public abstract boolean isEmpty();

	protected abstract void copyFrom(Expression source);
}
