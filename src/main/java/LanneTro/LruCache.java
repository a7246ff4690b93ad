/*
 * Fixed-capacity least-recently-used map kept as two parallel vectors, with the most recent entry
 * at index 0. All lookups and updates synchronize on the key vector. Example with capacity 2: put
 * A then put B gives [B, A]; get A gives [A, B]; put C evicts B and gives [C, A].
 */
package LanneTro;

import java.util.Vector;

public class LruCache<K, V> {
    private int capacity;
    private Vector<K> keys;
    /**
     * values.get(i) belongs to keys.get(i), and every change edits both vectors at the same index.
     */
    private Vector<V> values;

    public LruCache() {
        this(20);
    }

    public LruCache(int cacheSize) {
        this.capacity = cacheSize;
        this.keys = new Vector<>(cacheSize);
        this.values = new Vector<>(cacheSize);
    }

    public int getCapacity() {
        return this.capacity;
    }

    public void setCapacity(int items) {
        this.capacity = items;
        // Shrinking truncates the tail, which drops the least recently used entries.
        if (this.keys.size() > items) {
            synchronized (this.keys) {
                this.keys.setSize(items);
                this.values.setSize(items);
            }
        }
    }

    public boolean containsKey(K key) {
        synchronized (this.keys) {
            return this.keys.contains(key);
        }
    }

    public V get(K key) throws FunctionException {
        V value;
        synchronized (this.keys) {
            int pos = this.keys.indexOf(key);
            // An absent key raises FunctionException instead of returning null.
            if (pos < 0) {
                throw new FunctionException("LRUCache", "Invalid key.");
            }
            value = this.values.get(pos);
            // Move the entry to the front as most recently used
            this.keys.remove(pos);
            this.values.remove(pos);
            this.keys.insertElementAt(key, 0);
            this.values.insertElementAt(value, 0);
        }
        return value;
    }

    public void put(K key, V value) {
        synchronized (this.keys) {
            int pos = this.keys.indexOf(key);
            // An existing key moves to the front with its new value and never causes an eviction.
            if (pos >= 0) {
                this.keys.remove(pos);
                this.values.remove(pos);
            } else if (this.keys.size() == this.capacity) {
                this.keys.remove(this.keys.size() - 1);
                this.values.remove(this.values.size() - 1);
            }
            this.keys.insertElementAt(key, 0);
            this.values.insertElementAt(value, 0);
        }
    }
}
