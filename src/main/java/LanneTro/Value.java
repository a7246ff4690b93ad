package LanneTro;

/**
 * A value the query plan works with: the result of resolving a node, or a node that stands for
 * one. The typed values of the evaluator (Operator) are Values.
 */
public interface Value {

	boolean isNull();

	Object getValue();

	/**
	 * Orders this value before (negative), with (0) or after (positive) the other.
	 */
	int compareTo(Value other);

	/**
	 * The key under which equal values meet, as DISTINCT keeps them.
	 */
	Object getHashKey();

	/**
	 * The number of values this stands for; -99 while it is not known.
	 */
	int getCardinality();

	default Object getObject() { return getValue(); }

	default int a(Value other) { return compareTo(other); }
}
