package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * This class manages a collection of SessionKey objects indexed by
 * their encoded key values.
 * 
 */

public class ByteKeyCache
{
	public ByteKeyCache()
	{
		super();
	}

	/**
	 * Gets the maximum capacity of this cache.
	 *
	 */
	public int getCapacity()
	{
		return _capacity;
	}

	/**
	 * Sets the maximum capacity of this cache.
	 *
	 */
	public void setCapacity(int capacity)
	{
		_capacity = capacity;
	}

	/**
	 * Stores the given SessionKey object in this cache.
	 *
	 */
	public void put(SessionKey connection)
	{
		synchronized (_lock)
		{
			ThreadUtils.store(_entries, connection.getKeyHex(), connection);

			// Eviction runs only after the insert, so the cache can briefly hold capacity plus one
			// entries; a put under an existing key replaces it without growing the count.
			if (ThreadUtils.size(_entries) > _capacity)
				evictEntries();
		}
	}

	/**
	 * Gets the SessionKey corresponding to the given id, or null if no such
	 * entry exists or the entry is no longer valid.
	 *
	 */
	public SessionKey get(byte[] id)
	{
		synchronized (_lock)
		{
			// Get the item...
			String keyHex = SessionKey.toEncodedString(id);
			SessionKey entry = (SessionKey)ThreadUtils.get(_entries, keyHex);
			// An expired entry is dropped on lookup, so callers never receive an invalid key even
			// before eviction runs.
			if (entry != null && !entry.isValid())
			{
				// Remove expired item
				ThreadUtils.store(_entries, keyHex, null);
				entry = null;
			}

			return entry;
		}
	}

	public void store(SessionKey entry) { put(entry); }

	public SessionKey lookup(byte[] id) { return get(id); }

	/**
	 * Removes some entries from the cache. This should only be called from a
	 * synchronized block.
	 *
	 */
	private void evictEntries()
	{
		SessionKey oldestMatch = null;
		Vector expired = new Vector();

		OptionalValue keyHex = ThreadUtils.keys(_entries);
		while (keyHex.hasValue())
		{
			String key = (String)keyHex.getValue();
			SessionKey entry = (SessionKey)ThreadUtils.get(_entries, key);
			if (!entry.isValid())
				expired.add(key);
			// With oldestMatch still null on the first pass, the first entry's comparison decides
			// whether any oldest candidate is picked at all.
			if (entry.isOlderThan(oldestMatch))
			{
				oldestMatch = entry;
			}
		}

		// One pass removes at most one live entry plus every expired one; removal is deferred
		// until after the iteration over the keys ends.
		if (oldestMatch != null)
			ThreadUtils.store(_entries, oldestMatch.getKeyHex(), null);

		for (int i = 0; i < expired.size(); i++)
			ThreadUtils.store(_entries, (String)expired.get(i), null);
	}

	public static final int DEFAULT_CAPACITY = 200;

	private Hashtable _entries = new Hashtable();
	private Object _lock = new Object();
	private int _capacity = DEFAULT_CAPACITY;
}
