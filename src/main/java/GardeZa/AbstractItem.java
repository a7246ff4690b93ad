package GardeZa;

/**
 * Base for items that can be copied; copyFrom fills this item from another.
 */
public abstract class AbstractItem implements Copyable, Node {
	public abstract boolean isEmpty();

	public abstract TypedValue getType();

	public TypedValue getValue() { return getType(); }

	public TypedValue getLiteral() { return getType(); }

	@Override
	public abstract Object clone();

	protected abstract void copyFrom(AbstractItem source);
}
