package GardeZa;

interface ChannelState
{
	/**
	 * Returns the count.
	 *
	 * @return Count value.
	 */
	int getCount();

	void putEntry(String key, int value);

	/**
	 * Returns the current offset.
	 *
	 * @return The current offset.
	 */
	long getOffset();

	/**
	 * Sets the current offset.
	 *
	 * @param offset The new offset.
	 */
	void setOffset(long offset);

	/**
	 * Returns the length.
	 *
	 * @return Length in bytes.
	 */
	int getLength();

	/**
	 * Sets the length.
	 *
	 * @param value Length in bytes.
	 */
	void setLength(int value);

	/**
	 * Returns the capacity.
	 *
	 * @return The capacity.
	 */
	int getCapacity();

	/**
	 * Sets the capacity.
	 *
	 * @param value The capacity.
	 */
	void setCapacity(int value);

	/**
	 * Copies count items of length bytes each, reporting the outcome through flags.
	 */
	void copyRange(long writeIndex, int readIndex, int offset, int length, int count, boolean[] flags);
	/**
	 * Reports the result through the success array.
	 */
	void markRange(int value, int count, boolean[] success);
	void scanRange(long readIndex, int offset, boolean[] marks);

	/**
	 * Active, done, stopped and full are separate flags; only active and full have setters here.
	 */
	boolean isActive();

	boolean isDone();

	void setActive(boolean value);

	boolean isStopped();

	boolean isFull();

	void setFull(boolean value);

	void setLabel(String value);

	String getLabel();

	void setSource(String value);

	// Names other callers use for the members above: the input side is active, done (set through
	// setActive) and label; the output side is stopped (has output), full (open) and source; the
	// exchange is markRange; the log level is the count.

	default int getLevel() { return getCount(); }

	default boolean hasInput() { return isActive(); }

	default boolean isInputConsumed() { return isDone(); }

	default void setInputConsumed(boolean value) { setActive(value); }

	default void setInputText(String value) { setLabel(value); }

	default String getInputText() { return getLabel(); }

	default boolean hasOutput() { return isStopped(); }

	default boolean isOutputOpen() { return isFull(); }

	default void setOutputOpen(boolean value) { setFull(value); }

	default void setOutputText(String value) { setSource(value); }

	default void exchange(int value, int kind, boolean[] flags) { markRange(value, kind, flags); }
}
