package LanneTro;

/**
 Used to indicate an argument represents multiple values
 */
public interface ValueSet
{
	/**
	 Returns the names for a value
	 */
	public String[] getNames();

	/**
	 Indicates whether this value set is required
	 */
	public boolean isRequired();
}
