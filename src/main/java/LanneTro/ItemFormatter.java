package LanneTro;

/**
 * A feed formatter, loaded as a plugin by its format name: the text written before the items of a
 * feed, for each item and after them, and its rsb:info description.
 */
public interface ItemFormatter
{
	/** The text written before the items; the item holds the feed's meta attributes. */
	String openHtml(MetadataRow item, String[] formatters) throws FunctionException;

	/** The text written for one item. */
	String formatItems(MetadataRow item) throws FunctionException;

	/** The text written after the items. */
	String closeHtml() throws FunctionException;

	/** The rsb:info description of this formatter. */
	String getDescriptor();
}
