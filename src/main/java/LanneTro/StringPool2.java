/*
 * Interns substrings of a StringBuffer so that equal character runs map to one String instance. A
 * chained hash table with a per-instance seed holds the strings. intern hashes the range and walks
 * its bucket, and when nothing matches it adds the substring through put, which grows the table
 * once the entry count reaches the bucket count.
 */
package LanneTro;

class StringPool2{

    public StringPool2() {


        buckets=new StringPool2.Entry[mask+1];
        seed=(int)ArrayUtil2.nextSeed();


    }

    private StringPool2.Entry[] buckets;

    private int size;
    /**
     * mask is the bucket count minus one: it starts at 31 for 32 buckets and keeps the form 2^k-1
     * as the table grows.
     */
    private int mask=31;
    private int seed;

    public String intern(StringBuffer buffer,int begin,int end)
    {
        int count=(end-begin);
        if(count<=0) {
            // Empty or reversed ranges return "" without touching the table.
            return "";
        }

        int h1 = seed + (count + (buffer.charAt(begin)^(seed+count)<<7));
        for (int i = begin + 1; i < end; i++) {

            h1 +=  buffer.charAt(i)^h1 << 7;
        }
        h1 -= h1 >> 17;
        h1 -= h1 >> 11;
        h1 -= h1 >> 5;
        int hash32= (h1);

        // The stored hash is compared before the characters, and a hit returns the pooled
        // instance; hash 69 with mask 31 lands in bucket 5.
        for (Entry pos = buckets[hash32 & this.mask]; pos != null; pos = pos.next)
        {
            if (pos.hash == hash32 && regionMatches(pos.value, buffer, begin, end))
                return pos.value;
        }

        return this.put(buffer.substring(begin, end), hash32);
    }



    private String put(String $str, int $h)
    {
        int slot = $h & mask;
        Entry entry = new Entry($str, $h, buckets[slot]);
        buckets[slot] = entry;

        // The post-increment compares the old size, so the 32nd entry with mask 31 triggers a
        // resize to mask 63, which gives 64 buckets.
        if (this.size++ == mask)
            resize();
        return $str;
    }

    private void resize()
    {
        int $n = (mask << 1) + 1;

        Entry[] oldTab = buckets;
        Entry[] newTab = new Entry[$n+1];

        for (int j = 0; j < oldTab.length; ++j)
        {
            for (Entry oldEntry=oldTab[j];oldEntry!=null;)
            {
                int idx = oldEntry.hash & $n;
                Entry next = oldEntry.next;
                // Entries are pushed onto the new chains, which reverses each chain's order, and
                // their stored hashes are reused.
                oldEntry.next = newTab[idx];
                newTab[idx] = oldEntry;
                oldEntry = next;
            }
        }
        buckets = newTab;
        mask = $n;
    }

    public static boolean regionMatches(String src, StringBuffer buffer, int begin, int end)
    {

        int count = end - begin;

        if (count != src.length())
            return false;

        for (int i = 0; i < count; i++) {
            if (src.charAt( i) != buffer.charAt(i+begin)) {
                return false;
            }        }
        return true;
    }

    class Entry
    {

        public Entry(String str, int hash, Entry next)
        {
            this.value = str;
            this.hash = hash;
            this.next = next;
        }

        public String value;
        public int hash;
        public Entry next;

    }
}
