package LanneTro;

/**
 * An item formatter, loaded as a plugin by its format name: formats one item with the arguments
 * the template gives, and its rsb:info description.
 */
public interface ItemValueFormatter
{
	/** The text written for the item with the given arguments. */
	String format(MetadataRow item, String[] args) throws FunctionException;

	/** The rsb:info description of this formatter. */
	String describe();
}
