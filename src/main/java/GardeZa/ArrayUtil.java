/*
 * Static helpers that wrap JDK calls: array copying, Object wait/notify, Map get/put, random
 * seeds, key iteration and reader creation. Several methods only forward to another helper: get to
 * getValue, put to putValue, copyRange to copy and keys to keysOf. Key iteration clones the map
 * first when it is a Hashtable, and always returns the iterator wrapped as a CmsBuilder.
 */
package GardeZa;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

class ArrayUtil {
	
	  public static long nowMillis() {
		    return System.currentTimeMillis();
		  }
	public static void copy(byte[] SRC, int SRC_INDEX, byte[] DST, int DST_INDEX, int number){
		System.arraycopy(SRC,SRC_INDEX,DST,DST_INDEX,number);
	}

	/**
	 * The caller must hold o's monitor, or notifyAll throws IllegalMonitorStateException.
	 */
	public static void wakeAll(Object o) {
		o.notifyAll();
	}

	/**
	 * The caller must hold o's monitor, and a wait of 0 ms lasts until notified. An interrupt ends
	 * the wait and is swallowed, which leaves the thread's interrupt flag cleared.
	 */
	public static void waitFor(Object o, int i) {
		try {
			o.wait(i);
		} catch (InterruptedException e) {
		}
	}

	public static Object getValue(Map hashmap, Object obj) {
		return hashmap.get(obj);
	}

	public static void putValue(Map hashmap, Object item, Object value) {
		hashmap.put(item, value);
	}

	public static Object get(Map hashmap, Object obj) {
		return getValue(hashmap, obj);
	}

	public static void put(Map hashmap, Object item, Object value) {
		putValue(hashmap, item, value);
	}

	public static void copyRange(byte[] SRC, int SRC_INDEX, byte[] DST, int DST_INDEX, int number) {
		copy(SRC, SRC_INDEX, DST, DST_INDEX, number);
	}

	public static long randomSeed() {
		return new java.util.Random().nextLong();
	}

	/**
	 * Walks a copy of a Hashtable's keys, so the table may change meanwhile.
	 */
	public static KeyCursor keyCursor(Hashtable hashtable) {
		return new KeyCursor(((Hashtable) hashtable.clone()).keySet().iterator());
	}

	/**
	 * Only a Hashtable is cloned first; for any other Map the live key set is iterated, so changes
	 * made during the walk reach the iterator.
	 */
	public static ValueHolder keysOf(Map hashmap) {
		Map hashmap1;
		if (hashmap instanceof Hashtable)
			hashmap1 = (Map) ((Hashtable) hashmap).clone();
		else
			hashmap1 = hashmap;
		return iteratorOf(hashmap1.keySet());
	}

	public static ValueHolder keys(Map hashmap) {
		return keysOf(hashmap);
	}

	public static ValueHolder iteratorOf(Collection collection) {
		java.util.Iterator iterator = collection.iterator();
		return new CmsBuilder(iterator);
	}
	
	/**
	 * An unsupported charset name falls back to the platform default charset instead of failing.
	 */
	public static BufferedReader newReader(InputStream inputstream, String charsetName) {
	    InputStreamReader inputstreamreader;
	    try {
	      inputstreamreader = new InputStreamReader(inputstream, charsetName);
	    } catch (UnsupportedEncodingException unsupportedencodingexception) {
	      inputstreamreader = new InputStreamReader(inputstream);
	    }
	    return new BufferedReader(inputstreamreader);
	  }
}
