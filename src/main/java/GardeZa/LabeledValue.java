package GardeZa;

/**
 * A value together with the text it was written as, and optionally its SQL type. NULL_VALUE and
 * EMPTY hold the null value with no text.
 */
public class LabeledValue extends DataValue {

	public static final LabeledValue NULL_VALUE = new LabeledValue(null, null);

	public static final LabeledValue EMPTY = NULL_VALUE;

	/** The non-null value every row gives COUNT(*), the constant 1 its star stands for. */
	public static final LabeledValue CONSTANT = new LabeledValue(Integer.valueOf(1), "1");

	private String text;

	private int sqlType;

	/**
	 * -99 is the SQL type used when none is given, as for ObjectValue.
	 */
	public LabeledValue(Object value, String text) {
		this(value, text, -99);
	}

	public LabeledValue(Object value, String text, int sqlType) {
		super(value);
		this.text = text;
		this.sqlType = sqlType;
	}

	@Override
	public int getSqlType() {
		return sqlType;
	}

	public String getText() {
		return text;
	}

	/**
	 * The text the value was written as; without one, the value's own text.
	 */
	@Override
	public String toString() {
		return text != null ? text : String.valueOf(getValue());
	}
}
