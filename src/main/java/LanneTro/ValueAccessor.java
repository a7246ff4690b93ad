package LanneTro;

/**
 * Exposes a single named, typed value that can be read and written by name.
 */
public interface ValueAccessor
{

	/**
	 * Sets the value.
	 * 
	 * @param value Specifies new value.
	 * @exception ServiceException
	 */
	public void setValue(Object value) throws ServiceException;

	/**
	 * Gets the value.
	 * 
	 * @return the current value.
	 * @exception ServiceException
	 */
	public Object getValue() throws ServiceException;

	/**
	 * Gets the name of the value.
	 * 
	 * @return Name of value.
	 */
	public String getName();

	/**
	 * Gets the type of the value.
	 * 
	 * @return Type of value.
	 */
	public int getType();
}
