package GardeZa;

/**
 * A formatter of one item: the text made from the item's attributes with the formatter's
 * arguments, and its rsb:info description.
 */
public interface ItemFormatter
{
	/** The text made from the item's attributes with the given arguments. */
	String format(ConnectionSettings4 item, String[] args) throws ApiException2;

	/** The rsb:info description of this formatter. */
	String describe();
}
