package GardeZa;

/**
 * This adds optional and nullable flags to the value and outline node contracts.
 */
public interface StepCursor extends ValueResult, OutlineNode {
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
	 * The type and the scale, as the outline node gives them for its value.
	 */
	public int getDataType();

	public int getScale();

	/**
	 * Whether the value is the same for every row, as for a literal or an expression of literals.
	 */
	public boolean isConstant();

	/**
	 * Evaluates this node against the current row.
	 */
	public ValueResult evaluate(NodeList2 cursor) throws Exception;

	// The names callers use for the members above.

	public default ValueResult evaluateRow(NodeList2 cursor) throws Exception { return evaluate(cursor); }

	public default ValueResult evaluateFirst(NodeList2 cursor) throws Exception { return evaluate(cursor); }

	public default ValueResult copy(NodeList2 cursor) throws Exception { return evaluate(cursor); }

	public default ValueResult evaluateSecond(NodeList2 cursor) throws Exception { return evaluateSecondary(cursor); }

	public default ValueResult resolve(NodeList2 cursor) throws Exception { return evaluateSecondary(cursor); }

	public default boolean containsValue(Object value) { return matchesSource(value); }

	public default String getText() { return getTitle2(); }

}
