package GardeZa;

/**
 * An error with a numeric code, and the helpers that turn any throwable into the message text
 * reported to callers.
 */
public class ExceptionFormatter extends RuntimeException
{
	public final static int NO_ERROR = 0;
	/**
	 * Indicates some kind of program implementation error or system error.
	 */
	public final static int SYSTEM_ERROR = 700;

	private int errorCode = NO_ERROR;

	/**
	 * Returns the raw message, which may be null.
	 */
	public static String format(Throwable t)
	{
		return t.getMessage();
	}

	public static String describe(Throwable t) { return format(t); }

	public static String getMessage(Throwable t) { return format(t); }

	/**
	 * Any throwable that is not an ExceptionFormatter, including null, counts as SYSTEM_ERROR.
	 */
	private static int codeOf(Throwable t)
	{
		if (t instanceof ExceptionFormatter)
		{
			return ((ExceptionFormatter) t).getCode();
		}
		return SYSTEM_ERROR;
	}

	private static String descriptionOf(Throwable t)
	{
		if (t instanceof ExceptionFormatter) return t.getMessage();

		return "System error: " + format(t);
	}

	public ExceptionFormatter(Throwable originalEx, int code, String description)
	{
		super(description, originalEx);
		this.errorCode = code;
	}

	public ExceptionFormatter(int code, String description)
	{
		this(null, code, description);
	}

	/**
	 * A description-only error carries NO_ERROR as its code.
	 */
	public ExceptionFormatter(String description)
	{
		this(NO_ERROR, description);
	}

	/**
	 * The code is taken from the cause, so wrapping an ExceptionFormatter keeps its code.
	 */
	public ExceptionFormatter(Throwable originalEx)
	{
		this(originalEx, codeOf(originalEx), descriptionOf(originalEx));
	}

	public int getCode()
	{
		return errorCode;
	}
}
