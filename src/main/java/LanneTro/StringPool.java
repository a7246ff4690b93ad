/*
 * Interns substrings of a StringBuffer so that equal character runs share one String, using a
 * chained hash table whose bucket count is a power of two. intern hashes the range and searches
 * its bucket, and it copies the range through addEntry only on a miss. addEntry doubles the table
 * through grow once the table holds as many entries as it has buckets.
 */
package LanneTro;

class StringPool {
    private Entry[] buckets;
    private int size;
    private int mask = 31;
    /**
     * A per-instance seed is mixed into each hash, so bucket placement differs between pools.
     */
    private int seed;

    public StringPool() {
        buckets = new Entry[mask + 1];
        seed = (int) ArrayUtil2.nextSeed();
    }

    public String intern(StringBuffer s, int begin, int end) {
        int len = end - begin;
        // Empty or reversed ranges return "" without touching the table.
        if (len <= 0)
            return "";
        int h = len + this.seed;
        int pos = begin;
        h += s.charAt(pos++) ^ h << 7;
        while (pos < end) {
            h += s.charAt(pos++) ^ h << 7;
        }
        // spread the high bits into the low bits used for the bucket index
        h -= h >> 17;
        h -= h >> 11;
        h -= h >> 5;
        int idx = h & mask;
        for (Entry e = buckets[idx]; e != null; e = e.next) {
            if (e.hash == h && matches(e.value, s, begin, end)) {
                return e.value;
            }
        }
        String v = s.substring(begin, end);
        return addEntry(v, h);
    }

    private String addEntry(String s, int h) {
        int idx = h & mask;
        Entry e = new Entry(s, h, buckets[idx]);
        buckets[idx] = e;
        // The post-increment compares the old size: with mask 31, the 32nd insertion sees 31 and
        // doubles the table to 64 buckets.
        if (size++ == mask)
            grow();
        return s;
    }

    private void grow() {
        int m = (mask << 1) + 1;
        Entry[] es = new Entry[m + 1];
        Entry[] old = buckets;
        for (int oldIdx = 0; oldIdx < old.length; ++oldIdx) {
            Entry e = old[oldIdx];
            Entry next;
            while (e != null) {
                // Entries keep their full hash, so rehashing needs only the wider mask, with no
                // recomputation from the string.
                int newIdx = e.hash & m;
                next = e.next;
                e.next = es[newIdx];
                es[newIdx] = e;
                e = next;
            }
        }
        buckets = es;
        mask = m;
    }

    class Entry {
        public String value;
        public int hash;
        public Entry next;

        public Entry(String value, int hash, Entry next) {
            this.value = value;
            this.hash = hash;
            this.next = next;
        }
    }

    public static boolean matches(String s1, StringBuffer s2, int off, int end) {
        int len = end - off;
        if (len != s1.length())
            return false;
        int i = 0;
        while (i < len) {
            char ch1 = s1.charAt(i);
            char ch2 = s2.charAt(off + i++);
            if (ch1 != ch2)
                return false;
        }
        return true;
    }
}
