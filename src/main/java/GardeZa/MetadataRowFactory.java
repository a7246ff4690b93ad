package GardeZa;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <p>
 * A class with static factory methods for creating a {@link Record2}.
 *
 *
 */
public class MetadataRowFactory {

	
	/**
	 * Create a new {@link Record2} using the default {@link Record2} implementation.
	 * @return A new {@link Record2} instance.
	 */
	public static Record2 newContext() {
		RsbItem rsbItem = new RsbItem();
		Record2 item = new BusItemAdapter(rsbItem);
		((BusItemAdapter)item).setEditable(true);
		return item;
	}
	
	/**
	 * Create a new {@link Record2} using the default {@link Record2} implementation
	 * and copy the data of the supplied input into it.
	 * 
	 * @param input The source {@link Record2} to merge into the new context.
	 * @return A new {@link Record2} with the merged data.
	 * @throws ServiceException If {@link RsbItem#mergeFrom(RsbItem, boolean)} throws
	 * an exception.
	 */
	public static Record2 copyContext(Record2 input) throws ServiceException {
		RsbItem rsbItem = new RsbItem();
		// The input must be a BusItemAdapter; any other Record2 fails with a ClassCastException.
		rsbItem.mergeFrom(((BusItemAdapter)input).getBus(), true);
		Record2 item = new BusItemAdapter(rsbItem);
		((BusItemAdapter)item).setEditable(true);
		return item;
	}
	
	
	/**
	 * Every element must be a Record2, otherwise the cast throws.
	 */
	public static List<Record2> toList(Vector rows) {
		List<Record2> rsbItems = new ArrayList<Record2>();
		for (int i=0; i<rows.size(); i++) {
			rsbItems.add((Record2)rows.get(i));
		}
		return rsbItems;
	}
}
