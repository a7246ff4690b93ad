package GardeZa;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <p>
 * A class with static factory methods for creating a {@link ConnectionSettings4}.
 *
 *
 */
public class MetadataRowFactory {

	
	/**
	 * Create a new {@link ConnectionSettings4} using the default {@link ConnectionSettings4} implementation.
	 * @return A new {@link ConnectionSettings4} instance.
	 */
	public static ConnectionSettings4 newContext() {
		RsbItem rsbItem = new RsbItem();
		ConnectionSettings4 item = new BusItemAdapter(rsbItem);
		((BusItemAdapter)item).setWritable(true);
		return item;
	}
	
	/**
	 * Create a new {@link ConnectionSettings4} using the default {@link ConnectionSettings4} implementation
	 * and copy the data of the supplied input into it.
	 * 
	 * @param input The source {@link ConnectionSettings4} to merge into the new context.
	 * @return A new {@link ConnectionSettings4} with the merged data.
	 * @throws ApiException2 If {@link RsbItem#mergeFrom(RsbItem, boolean)} throws
	 * an exception.
	 */
	public static ConnectionSettings4 copyContext(ConnectionSettings4 input) throws ApiException2 {
		RsbItem rsbItem = new RsbItem();
		// The input must be a BusItemAdapter; any other ConnectionSettings4 fails with a ClassCastException.
		rsbItem.mergeFrom(((BusItemAdapter)input).getBus(), true);
		ConnectionSettings4 item = new BusItemAdapter(rsbItem);
		((BusItemAdapter)item).setWritable(true);
		return item;
	}
	
	
	/**
	 * Every element must be a ConnectionSettings4, otherwise the cast throws.
	 */
	public static List<ConnectionSettings4> toList(Vector rows) {
		List<ConnectionSettings4> rsbItems = new ArrayList<ConnectionSettings4>();
		for (int i=0; i<rows.size(); i++) {
			rsbItems.add((ConnectionSettings4)rows.get(i));
		}
		return rsbItems;
	}
}
