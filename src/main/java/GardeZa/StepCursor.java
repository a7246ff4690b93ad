package GardeZa;

/**
 * This adds optional and nullable flags to the value and join key contracts.
 */
public interface StepCursor extends ValueResult, JoinKey {
	/**
	 * Gets a value indicating whether this instance is optional.
	 *
	 * @return <c>true</c> if this instance is optional; otherwise, <c>false</c>.
	 */
	public boolean isOptional();

	/**
	 * Gets a value indicating whether this instance is nullable.
	 *
	 * @return <c>true</c> if this instance is nullable; otherwise, <c>false</c>.
	 */
	public boolean isNullable();

	/**
	 * The column entry of the argument at the given ordinal.
	 */
	public default Column getColumn(int ordinal) { return createEntry(ordinal); }

	/**
	 * The type, as the join key gives it for its value.
	 */
	public int getDataType();

	/**
	 * Whether the value is the same for every row, as for a literal or an expression of literals.
	 */
	public boolean isConstant();

	/**
	 * Evaluates this node against the current row.
	 */
	public ValueResult evaluate(NodeList2 cursor) throws Exception;

	/**
	 * Whether the value is settled by the arguments alone: true when every argument is.
	 */
	public default boolean isBound() {
		java.util.List<StepCursor> arguments = getArguments();
		if (arguments != null) {
			for (StepCursor argument : arguments) {
				if (!argument.isBound()) {
					return false;
				}
			}
		}
		return true;
	}

	// The names callers use for the members above.

	public default ValueResult evaluateRow(NodeList2 cursor) throws Exception { return evaluate(cursor); }

	public default ValueResult evaluateFirst(NodeList2 cursor) throws Exception { return evaluate(cursor); }

	public default ValueResult copy(NodeList2 cursor) throws Exception { return evaluate(cursor); }

	public default ValueResult evaluateSecond(NodeList2 cursor) throws Exception { return evaluateAll(cursor); }

	public default ValueResult resolve(NodeList2 cursor) throws Exception { return evaluateAll(cursor); }

	public default boolean containsValue(Object value) { return typeOf(value); }

	public default String getText() { return getLabel(); }

}
