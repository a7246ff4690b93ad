package GardeZa;

/**
 * Gives the message of a caught exception.
 */
public class ExceptionMessages
{
	public static String getMessage(Exception e) { return ExceptionMessage.messageOf(e); }
}
