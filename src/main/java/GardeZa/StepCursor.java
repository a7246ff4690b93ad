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

}
