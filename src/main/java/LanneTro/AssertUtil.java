package LanneTro;

/**
 * Assertion helpers; Assertions does the checking.
 */
class AssertUtil
{
	public static void assertTrue(boolean expression) throws AssertionError
	{
		Assertions.assertTrue(expression);
	}

	public static void check(boolean expression) throws AssertionError { assertTrue(expression); }
}
