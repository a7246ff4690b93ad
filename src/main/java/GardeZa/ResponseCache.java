/*
 * Caches SessionEntry objects keyed by the encoded form of their digest, with every read and write
 * guarded by one lock object. A lookup that finds an entry that is no longer fresh clears its key
 * and returns null. An insert that pushes the count above capacity (200 by default) triggers a
 * sweep that clears every stale entry plus one more chosen by isNewerThan.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

public class ResponseCache {
    public static final int DEFAULT_CAPACITY = 200;
    private Hashtable entries = new Hashtable();
    private Object lock = new Object();
    private int capacity = 200;

    public ResponseCache() {
    }

    public int getCapacity() {
        return this.capacity;
    }

    public void setCapacity(int value) {
        this.capacity = value;
    }

    public void put(SessionEntry resp) {
        synchronized(this.lock) {
            ThreadUtil.put(this.entries, resp.toEncodedDigest(), resp);
            // The check runs after the insert, so eviction starts only once the count is above
            // capacity.
            if (ThreadUtil.size(this.entries) > this.capacity) {
                this.evictStale();
            }

        }
    }

    public SessionEntry get(byte[] digest) {
        synchronized(this.lock) {
            String key = SessionEntry.encodeBytes(digest);
            SessionEntry ret = (SessionEntry)ThreadUtil.get(this.entries, key);
            // A stale hit is cleared on the spot, so callers never receive an expired entry.
            if (ret != null && !ret.isFresh()) {
                ThreadUtil.put(this.entries, key, (Object)null);
                ret = null;
            }

            return ret;
        }
    }

    public void store(SessionEntry resp) { put(resp); }

    public SessionEntry lookup(byte[] digest) { return get(digest); }

    /**
     * Visits each key once, collecting stale keys and keeping the entry for which isNewerThan held
     * against the current pick, starting from null. That entry is cleared even if it is fresh, and
     * then the collected stale keys are cleared.
     */
    private void evictStale() {
        SessionEntry oldest = null;
        Source it = ThreadUtil.keys(this.entries);
        Vector removeList = new Vector();

        while(it.hasNext()) {
            String key = (String)it.next();
            SessionEntry entry = (SessionEntry)ThreadUtil.get(this.entries, key);
            if (!entry.isFresh()) {
                removeList.add(key);
            }

            if (entry.isNewerThan(oldest)) {
                oldest = entry;
            }
        }

        if (oldest != null) {
            ThreadUtil.put(this.entries, oldest.toEncodedDigest(), (Object)null);
        }

        for(int i = 0; i < removeList.size(); ++i) {
            ThreadUtil.put(this.entries, (String)removeList.get(i), (Object)null);
        }

    }
}
