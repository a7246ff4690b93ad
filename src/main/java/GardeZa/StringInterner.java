/*
 * Interns character ranges of a StringBuffer, so equal text returns the same String instance and a
 * match creates no new substring. The table is a chained hash table of Entry nodes that uses a
 * random seed per instance. The table length is always mask + 1, a power of two, starting at 32
 * and doubling when the entry count reaches that length.
 */
package GardeZa;

class StringInterner
{
    private Entry[] table;
    private int size;
    private int mask = 31;
    private int seed;

    public StringInterner()
    {
        this.table = new Entry[mask + 1];
        // The seed changes the hash values per instance, so which strings share a bucket differs
        // between instances.
        this.seed = (int) GardeZa.ArrayUtil.randomSeed();
    }

    public  String intern(StringBuffer buffer, int bufferStart, int bufferEnd)
    {
        int itemSize = bufferEnd - bufferStart;
        // An empty or reversed range returns "" without touching the table.
        if (itemSize <= 0)
            return "";

        // The hash starts from seed plus length. For each character it adds the character XOR (h
        // << 7), with int arithmetic that wraps on overflow. The first character uses the same
        // step as the loop.
        int h = seed + itemSize;
        int dataIndex = bufferStart;
        h += buffer.charAt(dataIndex) ^ (h << 7);

        for (int i = bufferStart + 1; i < bufferEnd; i++)
        {
            h += buffer.charAt(i) ^ (h << 7);
        }

        // These three subtract-shift steps mix the high bits into the low bits that h & mask uses.
        h -= (h >> 17);
        h -= (h >> 11);
        h -= (h >> 5);
        // A match needs both the same full stored hash and the same characters. Comparing hashes
        // first avoids character comparisons for most other entries in the bucket.
        Entry entry = this.table[h & mask];
        while (entry != null)
        {
            if (entry.hash == h
                    && matches(entry.value, buffer, bufferStart, bufferEnd))
                return entry.value;
            entry = entry.next;
        }

        // A String is created only on a miss, and it goes at the head of its bucket.
        String str = buffer.substring(bufferStart, bufferStart + itemSize);
        return addEntry(str, h);
    }

    private String addEntry(String value, int hash)
    {
        int index = hash & mask;
        Entry entry = new Entry(value, hash, this.table[index]);
        this.table[index] = entry;
        // The post-increment compares the count from before this add. With mask 31, the 32nd entry
        // triggers a resize to 64 slots (mask 63).
        if (this.size++ == mask)
            resize();

        return value;
    }

    private void resize()
    {
        int newMask = (this.mask << 1) + 1;
        Entry[] newTable = new Entry[newMask + 1];
        Entry[] oldTable = this.table;

        for(int i=0; i < oldTable.length; i++)
        {
            Entry oldEntry = oldTable[i];
            while (oldEntry != null)
            {
                // Each entry moves to bucket hash & newMask, so it stays at its old index or moves
                // up by the old table length. The order within a bucket is reversed, which does
                // not affect lookups.
                int index = oldEntry.hash & newMask;
                Entry next = oldEntry.next;
                oldEntry.next = newTable[index];
                newTable[index] = oldEntry;
                oldEntry = next;
            }
        }
        this.table = newTable;
        this.mask = newMask;
    }

    /**
     * Compares lengths first, then each character. For example, "ab" matches buffer "xabc" over
     * the range 1 to 3.
     */
    public static boolean matches(String test, StringBuffer buffer, int bufferStart, int bufferEnd)
    {
        int testLength = bufferEnd - bufferStart;
        if (testLength != test.length())
            return false;

        for (int i = 0; i < testLength; i++)
        {
            if (test.charAt(i) != buffer.charAt(bufferStart + i))
                return false;
        }

        return true;
    }

    /**
     * A bucket node. It keeps the mixed hash so that resize can rebucket entries without
     * recomputing it.
     */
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
