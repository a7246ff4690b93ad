package LanneTro;

/**
 * An operand of the expression evaluator: a value with its type, which the arithmetic and
 * comparison tables of TypedValue2 work on. It is the Value that plan nodes resolve to.
 */
public interface Operator extends Value {

	/**
	 * The ordinal of the value's type tag, indexing the operation tables.
	 */
	int getTypeIndex();

	/**
	 * The SQL kind of the value.
	 */
	int getKind();

	Object getValue();

	void setValue(Object value);

	/**
	 * Called when an operation has converted the value, with the converted value.
	 */
	void notifyChanged(Object object);

	boolean isNull();

	int compareWith(Operator operator);

	default Object getRawValue() { return getValue(); }

	default int compareTo(Operator operator) { return compareWith(operator); }

	default int compareTo3(Operator operator) { return compareWith(operator); }

	// Expression nodes that hold a value call the members above by these names.

	default int getType() { return getTypeIndex(); }

	default int getScale() { return getKind(); }

	default void unbindSource(Object value) { setValue(value); }

	default void unbindOwner(Object object) { notifyChanged(object); }

	/**
	 * The other value is an operand of the evaluator as well.
	 */
	default int compareTo(Value other) { return compareWith((Operator) other); }

	/**
	 * A value keys itself by what it holds.
	 */
	default Object getHashKey() { return getValue(); }

	/**
	 * An operand holds one value.
	 */
	default int getCardinality() { return 1; }
}
