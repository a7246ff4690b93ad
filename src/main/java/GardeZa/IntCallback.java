package GardeZa;

/**
 * Performs callbacks for int values.
 */
public interface IntCallback
{
	/**
	 * Passes a value to this callback.
	 * @param data Callback data.
	 */
	void accept(int data);
}
