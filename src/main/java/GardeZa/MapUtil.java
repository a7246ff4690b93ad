package GardeZa;

import java.util.Hashtable;

/**
 * Map and thread helpers under the names some callers use; NetUtils does the work.
 */
class MapUtil
{
	public static Object mapGet(Hashtable map, String key) { return NetUtils.mapGet(map, key); }

	public static void mapPut(Hashtable map, String key, String value) { NetUtils.mapPut(map, key, value); }

	public static KeyEnumeration keyIterator(Hashtable map) { return NetUtils.keyIterator(map); }

	public static Thread currentThread() { return NetUtils.currentThread(); }

	public static void notifyAll(Object obj) { NetUtils.notifyAll(obj); }
}
