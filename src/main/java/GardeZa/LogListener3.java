package GardeZa;

/**
 * A LogListener is used internally to deliver log messages.
 */
public interface LogListener3
{
	/**
	 * Logs a block of data.
	 * @param blocks The data logged.
	 * @param text A description for the type of entry.
	 * @param level The level of verbosity this entry should be logged at.
	 */
	void logData(byte[] blocks, String text, int level);
	
	/**
	 * Logs a message at a specific log level.
	 * @param level The level of verbosity this entry should be logged at.
	 * @param message The message to log.
	 */
	void logMessage(int level, String message);
}
