package LanneTro;

/**
 * A value together with the text it was written as, and optionally its type code. The shared
 * constants hold the null value with no text.
 */
public class NullValue extends TypedValue2 {

	public static final NullValue NULL = new NullValue(null, null);

	public static final NullValue INSTANCE = NULL;

	public static final NullValue VALUE = NULL;

	/** The non-null value every row gives COUNT(*), the constant 1 its star stands for. */
	public static final NullValue CONSTANT = new NullValue(Integer.valueOf(1), "1");

	private String text;

	private int kind;

	/**
	 * -99 is the kind used when none is given, as for CodedValue.
	 */
	public NullValue(Object value, String text) {
		this(value, text, -99);
	}

	public NullValue(Object value, String text, int kind) {
		super(value);
		this.text = text;
		this.kind = kind;
	}

	@Override
	public int getKind() {
		return kind;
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
