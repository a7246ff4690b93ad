/*
 * Interns character ranges of a StringBuffer as shared String objects through a chained hash
 * table, so equal ranges return the same instance. The hash seed is random for each pool, and the
 * table doubles whenever the entry count reaches the bucket count.
 */
package GardeZa;

class StringPool
{
    private Entry[] buckets;
    private int size;
    /**
     * The mask is always one less than the bucket count, which is a power of two, so h & mask
     * picks a bucket.
     */
    private int mask = 0x1F;
    private int seed;

    public StringPool()
    {
        buckets = new Entry[mask + 1];
        seed = (int) ArrayUtil.randomSeed();
    }

    public String intern(StringBuffer buf, int beg, int end)
    {
        String s;
        int h, h0, h1, h2, i, len;
        Entry e;

        len = end - beg;
        if (len <= 0)
        {
            // Empty or reversed ranges give "" without touching the table.
            return "";
        }

        for (h = seed + len, i = beg; i < end; i++)
        {
            h += (h << 7) ^ buf.charAt(i);
        }

        // spread the high bits down before masking
        h0 = h;
        h1 = h0 - (h0 >> 17);
        h2 = h1 - (h1 >> 11);
        h = h2 - (h2 >> 5);
        // Entries are compared by stored hash first and then character by character, so hash
        // collisions fall back to a full comparison.
        for (e = buckets[h & mask]; e != null; e = e.next)
        {
            if (e.hash == h)
            {
                if (equalsRegion(e.value, buf, beg, end))
                {
                    return e.value;
                }
            }
        }

        s = buf.substring(beg, end);
        return addEntry(s, h);
    }

    private String addEntry(String s, int h)
    {
        int index;
        Entry e;

        index = h & mask;
        e = new Entry(s, h, buckets[index]);
        buckets[index] = e;
        // The post-increment compares the old size: with mask 31, adding the 32nd entry grows the
        // table to 64 buckets.
        if (size++ == mask)
        {
            grow();
        }

        return s;
    }

    private void grow()
    {
        Entry e, next;
        Entry[] a, t;
        int h, i;
        int newMask;

        newMask = (mask << 1) + 1;
        t = new Entry[newMask + 1];
        for (a = buckets, i = 0; i < a.length; i++)
        {
            for (e = a[i]; e != null; e = next)
            {
                // Each entry's stored hash is reused, so no string is rehashed; the chain order
                // within a bucket is reversed.
                h = e.hash & newMask;
                next = e.next;
                e.next = t[h];
                t[h] = e;
            }
        }

        buckets = t;

        mask = newMask;
    }

    public static boolean equalsRegion(String s, StringBuffer buf, int beg, int end)
    {
        int i, len;

        len = end - beg;
        // A length mismatch rejects the match without reading any characters.
        if (len != s.length())
        {
            return false;
        }

        for (i = 0; i < len; i++)
        {
            if (s.charAt(i) != buf.charAt(beg + i))
            {
                return false;
            }
        }

        return true;
    }

    class Entry
    {
        public String value;
        public int hash;
        public Entry next;

        public Entry(String value, int hash, Entry next)
        {
            this.value = value;
            this.hash = hash;
            this.next = next;
        }
    }
}
