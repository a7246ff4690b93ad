package LanneTro;

/**
 * Assertion helpers.
 * 
 */
public class Assertions
{
	/**
	 * Asserts the given boolean expression; only effective when assertions
	 * are enabled.
	 * 
	 * @param expression
	 *            the expression to test.
	 */
	public static void assertTrue(boolean expression) throws AssertionError
	{
		assertTrue(expression, null);
	}

	/**
	 * Asserts the given boolean expression with the given message; only
	 * effective when assertions are enabled.
	 * 
	 * @param expression
	 *            the expression to test.
	 * @param message
	 *            the message of the AssertionError.
	 */
	public static void assertTrue(boolean expression, String message)
			throws AssertionError
	{
		// The message text is built on every call, even when assertions are off.
		String errorText = "Assertion error " + (message == null ? "" : message);

		// Only checked when the JVM runs with assertions enabled (-ea); otherwise a false
		// expression passes silently.
		assert expression : errorText;
	}
}
