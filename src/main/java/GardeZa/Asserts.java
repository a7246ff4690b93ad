/*
 * Static helpers that check a condition with Java's assert statement, so a false condition raises
 * AssertionError only when assertions are enabled.
 */
package GardeZa;

public class Asserts
{
	
	public static void assertTrue(boolean expression) throws AssertionError 
	{
		assertTrue(expression,null);
	}
	
	
	
	public static void assertTrue(boolean expression, String debugInfo) throws AssertionError 
	{
		String debugText = "Assertion error " + (debugInfo == null ? "" : debugInfo);
		assert expression : debugText;
	}
	
	

	
}
