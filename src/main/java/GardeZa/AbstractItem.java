package GardeZa;

/**
 * Base for items that can be copied; copyFrom fills this item from another.
 */
public abstract class AbstractItem implements Copyable, Node {
	public abstract boolean isEmpty();

	public abstract TypedValue getType();

	public TypedValue getValue() { return getType(); }

	public TypedValue getLiteral() { return getType(); }

	/**
	 * An item is constant when its value can be worked out without data, that is when it is empty.
	 */
	public boolean isAlwaysTrue() { return isEmpty(); }

	@Override
	public abstract Object clone();

	protected abstract void copyFrom(AbstractItem source);
}
