package LanneTro;

/**
 * The messages of the SQL parser and checker; they are looked up and formatted as the driver's
 * own messages are.
 */
public class Messages3 extends Messages2
{
	public static FunctionException queryError(String code, String mes, Object ... params) { return createException(code, mes, params); }
}
