package GardeZa;

/**
 * Messages of the SQL statements, under the names some statements call them by; MessageBundle3
 * does the work.
 */
public class GpgUtil
{
	public static String format(String mes, Object ... params) { return MessageBundle3.format(mes, params); }
	public static String translate(String mes) { return MessageBundle3.format(mes); }
	public static ApiException2 createException(String code, String mes, Object ... params) { return MessageBundle3.createException(code, mes, params); }
}
