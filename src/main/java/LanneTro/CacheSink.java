/*
 * Interface for handing query objects to a cache, singly or as a list.
 */
package LanneTro;

import java.util.List;

public interface CacheSink
{
	void submit(final Object query);
	
	boolean tryProcess(final Object query);
	
	boolean submitAll(final List<Object> queries);
}
