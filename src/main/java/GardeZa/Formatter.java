package GardeZa;

/**
 * A feed formatter: the text written before the items of a feed, for each item and after them,
 * and its rsb:info description. Implementations override header, format, footer and describe;
 * callers use them under the other names below.
 */
public interface Formatter
{
	/** The text written before the items; the item holds the feed's meta attributes. */
	String header(ConnectionSettings4 item, String[] formatters) throws ApiException2;

	/** The text written for one item. */
	String format(ConnectionSettings4 item) throws ApiException2;

	/** The text written after the items. */
	String footer() throws ApiException2;

	/** The rsb:info description of this formatter. */
	String describe();

	default String formatHeader(ConnectionSettings4 item, String[] formatters) throws ApiException2 { return header(item, formatters); }
	default String formatItem(ConnectionSettings4 item) throws ApiException2 { return format(item); }
	default String formatFooter() throws ApiException2 { return footer(); }
	default String getInfo() { return describe(); }
}
