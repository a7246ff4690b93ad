/*
 * Interns substrings of a StringBuffer. findSymbol hashes the character range and searches its
 * chained bucket for an equal entry. On a miss it copies the range into a new entry, so equal text
 * yields the same String object. The bucket count stays a power of two with mask one less, and it
 * doubles through rehash once the entry count reaches it.
 */
package LanneTro;

// Hash table for symbol strings.
class TextSlicer
{
    private Entry[] buckets;
    private int size;
    private int mask;
    private int hashSeed;

    public TextSlicer()
    {
        mask = 0x1f;
        buckets = new Entry[mask+1];
        hashSeed = (int)NetworkUtils.currentTimeMillis();
    }

    // Returns a symbol equivalent to ch.
    public String findSymbol(StringBuffer ch, int start, int end)
    {
        int len = end-start;
        // An empty or reversed range yields the empty string and is never stored.
        if (len <= 0)
            return "";

        // Shift binds tighter than XOR, so each step adds the character XORed with h shifted left
        // 7; the per-instance seed and the length form the start value.
        int h = hashSeed + len + (ch.charAt(start) ^ (hashSeed+len) << 7);
        for (int i = start+1; i < end; i++)
            h += ch.charAt(i) ^ h << 7;
        // These subtract-shift steps fold high bits downward before the mask keeps only the low
        // bits.
        h -= h >> 17;
        h -= h >> 11;
        h -= h >> 5;
        int index = h & mask;
        Entry e = buckets[index];
        while (e != null)
        {
            // The stored hash is compared first, to screen entries before the
            // character-by-character check.
            if (e.hash == h && bufferMatches(e.symbol, ch, start, end))
                return e.symbol;
            e = e.next;
        }
        return addSymbol(ch.substring(start, end), h);
    }

    public String slice(StringBuffer ch, int start, int end) { return findSymbol(ch, start, end); }

    // Adds the given symbol to the table.
    private String addSymbol(String sym, int hash)
    {
        int index = hash & mask;
        Entry e = new Entry(sym, hash, buckets[index]);
        buckets[index] = e;
        // Compares the count before incrementing: with 32 buckets, the 32nd insertion sees 31 and
        // triggers growth to 64.
        if (size++ == mask)
            rehash();
        return sym;
    }

    // Resizes and rehashes the symbol table.
    private void rehash()
    {
        int m = (mask << 1) + 1;
        Entry[] tmp = new Entry[m+1];
        Entry[] old = buckets;
        for (int i = 0; i < old.length; i++)
        {
            Entry e = old[i];
            while (e != null)
            {
                // Entries keep their full hash, so each is re-bucketed under the wider mask
                // without rehashing its characters.
                int h = e.hash & m;
                Entry n = e.next;
                e.next = tmp[h];
                tmp[h] = e;
                e = n;
            }
        }
        buckets = tmp;
        mask = m;
    }

    public static boolean bufferMatches(String str, StringBuffer ch, int start, int end)
    {
        int len = end-start;
        if (len != str.length())
            return false;
        for (int i = 0; i < len; i++)
        {
            if (str.charAt(i) != ch.charAt(start + i))
                return false;
        }
        return true;
    }

    class Entry
    {
        public String symbol;
        public int hash;
        public Entry next;

        public Entry(String s, int h, Entry e)
        { symbol = s; hash = h; next = e;}
    }
}
