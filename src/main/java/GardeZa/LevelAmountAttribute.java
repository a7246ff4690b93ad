package GardeZa;

/**
 * An attribute holding a level and an amount.
 */
class LevelAmountAttribute extends BaseAttribute {

	/**
	 * Fields.
	 */
	private int
		level,
		amount;

	/**
	 * Initializes a new instance of the LevelAmountAttribute class.
	 */
	public LevelAmountAttribute() {

		// initialize base
		super();
		// Configures the base with type 5 and false before any value is read or written.
		initialize(5, false);

		// initialize fields to default values
		level = 0;
		amount = 0;

	}

	/**
	 * Returns the level. By default, this value is 0.
	 * @return The level.
	 */
	public int getLevel() {
		// Decodes lazily, so fields read from encoded data are filled before the value is
		// returned.
		ensureDecoded();
		return level;
	}

	/**
	 * Returns the amount. By default, this value is 0.
	 * @return The amount.
	 */
	public int getAmount() {
		ensureDecoded();
		return amount;
	}

	/**
	 * Encodes the attribute.
	 * @param writer The writer to use.
	 */
	@Override protected void writeBody(ByteBuffer2 writer) throws CodedException2 {

		// encode level and amount
		writeInteger(writer, level, 1);
		// Each value takes one byte, so only values that fit in one byte survive encoding.
		writeInteger(writer, amount, 1);

	}

	/**
	 * Decodes the attribute.
	 */
	@Override protected void readBody() throws CodedException2 {

		// decode level and amount
		level = readInteger(1);
		// Must read in the same order encodeValue writes: level first, then amount.
		amount = readInteger(1);

	}

	/**
	 * Produces a human-readable string that describes this attribute.
	 * @return A human-readable string that describes this attribute.
	 */
	@Override public String toString() {
		// Called for its side effect of filling the shared text builder, which the lines below
		// extend.
		super.toString();
		text.append("\r\n\t\t\tLevel: ");
		text.append(getLevel());
		text.append("\r\n\t\t\tAmount: ");
		text.append(getAmount());
		return text.getString();
	}

}
