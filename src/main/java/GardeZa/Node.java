package GardeZa;

/**
 * A node of a statement's expression tree. An empty node is a constant: getType gives its value
 * without any data.
 */
public interface Node {
	boolean isEmpty();

	TypedValue getType();
}
