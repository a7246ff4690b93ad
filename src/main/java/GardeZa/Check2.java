package GardeZa;

/**
 * Assertion helpers.
 */
public class Check2
{
	/**
	 * Asserts the given boolean expression; only effective when assertions are enabled.
	 */
	public static void assertTrue(boolean expression) throws AssertionError
	{
		assertTrue(expression, null);
	}

	/**
	 * Asserts the given boolean expression with the given message; only effective when
	 * assertions are enabled (-ea).
	 */
	public static void assertTrue(boolean expression, String message)
			throws AssertionError
	{
		String errorText = "Assertion error " + (message == null ? "" : message);

		assert expression : errorText;
	}
}
