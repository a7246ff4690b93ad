package LanneTro;

/**
 * The three truth values of SQL conditions: TRUE, FALSE and UNKNOWN (a null value).
 */
public class TriStateValue extends NullValue {

	public static final TriStateValue TRUE = new TriStateValue(Boolean.TRUE);

	public static final TriStateValue FALSE = new TriStateValue(Boolean.FALSE);

	public static final TriStateValue UNKNOWN = new TriStateValue(null);

	/**
	 * Any TRUE wins even if the other operand is UNKNOWN; FALSE needs both operands FALSE.
	 */
	public static TriStateValue or(Value a, Value b) {
		if (a.equals(TRUE) || b.equals(TRUE))
			return TRUE;
		if (a.equals(FALSE) && b.equals(FALSE))
			return FALSE;
		return UNKNOWN;
	}

	/**
	 * Any FALSE wins over UNKNOWN; TRUE needs both operands TRUE.
	 */
	public static TriStateValue and(Value a, Value b) {
		if (a.equals(TRUE) && b.equals(TRUE))
			return TRUE;
		if (a.equals(FALSE) || b.equals(FALSE))
			return FALSE;
		return UNKNOWN;
	}

	private TriStateValue(Boolean value) {
		super(value, value == null ? null : value.booleanValue() ? "true" : "false");
	}
}
