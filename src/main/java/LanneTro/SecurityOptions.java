package LanneTro;

/**
 * The events a security component's engine reports to its owner: errors, warnings and messages.
 */
public interface SecurityOptions {
	/**
	 * An error with its code and message.
	 */
	void logCode(int code, String warning);

	/**
	 * A warning raised in a routine, with its number.
	 */
	void logAt(String routine, String warning, int warningNumber);

	/**
	 * A message from a routine.
	 */
	void logInfo(String routine, String warning);
}
