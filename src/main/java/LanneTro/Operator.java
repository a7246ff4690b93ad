package LanneTro;

/**
 * An operand of the expression evaluator: a value with its type, which the arithmetic and
 * comparison tables of TypedValue2 work on.
 */
public interface Operator {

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
}
