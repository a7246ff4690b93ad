package GardeZa;

import java.util.Vector;

/**
 * Implements the header table as described in the HPACK specification.
 */
class HeaderTable
{
    /**
     * Indices match the HPACK static table numbering, which starts at 1.
     */
    private Vector entries = new Vector<>();

    HeaderTable()
    {
        // The table starts filled with the static entries.
        reset();
    }

    /**
     * Reset entries to the default state as described in HPACK.
     */
    public void reset()
    {
        // Insertion order is significant here: each entry's list position is its wire index, so
        // reordering or omitting a line shifts every later index.
        entries.clear();

        // position 0 is marked as invalid
        entries.add(new HeaderField("", ""));

        entries.add(new HeaderField(":authority", ""));
        entries.add(new HeaderField(":method", "GET"));
        entries.add(new HeaderField(":method", "POST"));
        entries.add(new HeaderField(":path", "/"));
        entries.add(new HeaderField(":path", "/index.html"));
        entries.add(new HeaderField(":scheme", "http"));
        entries.add(new HeaderField(":scheme", "https"));
        entries.add(new HeaderField(":status", "200"));
        entries.add(new HeaderField(":status", "204"));
        entries.add(new HeaderField(":status", "206"));
        entries.add(new HeaderField(":status", "304"));
        entries.add(new HeaderField(":status", "400"));
        entries.add(new HeaderField(":status", "404"));
        entries.add(new HeaderField(":status", "500"));
        entries.add(new HeaderField("accept-charset", ""));
        entries.add(new HeaderField("accept-encoding", "gzip, deflate"));
        entries.add(new HeaderField("accept-language", ""));
        entries.add(new HeaderField("accept-ranges", ""));
        entries.add(new HeaderField("accept", ""));
        entries.add(new HeaderField("access-control-allow-origin",""));
        entries.add(new HeaderField("age", ""));
        entries.add(new HeaderField("allow", ""));
        entries.add(new HeaderField("authorization", ""));
        entries.add(new HeaderField("cache-control", ""));
        entries.add(new HeaderField("content-disposition", ""));
        entries.add(new HeaderField("content-encoding", ""));
        entries.add(new HeaderField("content-language", ""));
        entries.add(new HeaderField("content-length", ""));
        entries.add(new HeaderField("content-location", ""));
        entries.add(new HeaderField("content-range", ""));
        entries.add(new HeaderField("content-type", ""));
        entries.add(new HeaderField("cookie", ""));
        entries.add(new HeaderField("date", ""));
        entries.add(new HeaderField("etag", ""));
        entries.add(new HeaderField("expect", ""));
        entries.add(new HeaderField("expires", ""));
        entries.add(new HeaderField("from", ""));
        entries.add(new HeaderField("host", ""));
        entries.add(new HeaderField("if-match", ""));
        entries.add(new HeaderField("if-modified-since", ""));
        entries.add(new HeaderField("if-none-match", ""));
        entries.add(new HeaderField("if-range", ""));
        entries.add(new HeaderField("if-unmodified-since", ""));
        entries.add(new HeaderField("last-modified", ""));
        entries.add(new HeaderField("link", ""));
        entries.add(new HeaderField("location", ""));
        entries.add(new HeaderField("max-forwards", ""));
        entries.add(new HeaderField("proxy-authenticate", ""));
        entries.add(new HeaderField("proxy-authorization", ""));
        entries.add(new HeaderField("range", ""));
        entries.add(new HeaderField("referer", ""));
        entries.add(new HeaderField("refresh", ""));
        entries.add(new HeaderField("retry-after", ""));
        entries.add(new HeaderField("server", ""));
        entries.add(new HeaderField("set-cookie", ""));
        entries.add(new HeaderField("strict-transport-security",""));
        entries.add(new HeaderField("transfer-encoding", ""));
        entries.add(new HeaderField("user-agent", ""));
        entries.add(new HeaderField("vary", ""));
        entries.add(new HeaderField("via", ""));
        entries.add(new HeaderField("www-authenticate", ""));
    }

    /**
     * Get the header field corresponding to the given index.
     */
    public HeaderField getEntry(int index)
    {
        return (HeaderField)entries.get(index);
    }

    /**
     * Insert an entry at a specific position.
     */
    public void insertEntry(int index, String name, String val)
    {
        // Every entry at or after this index shifts up by one, so the indices of later entries
        // change.
        entries.add(index, new HeaderField(name, val));
    }

    /**
     * Remove the entry at a position; later entries move down by one.
     */
    public void removeEntry(int index)
    {
        entries.remove(index);
    }

    /**
     * The number of positions, the invalid position 0 included.
     */
    public int size()
    {
        return entries.size();
    }

    /**
     * Find the table index of a matching header entry.
     */
    public int findExactEntry(HeaderField entry)
    {
        // Look down the list for an exact match of the field name and value
        for (int i = 1; i < entries.size(); i++) {
            if (((HeaderField)entries.get(i)).getName().equals(entry.getName()) &&
                    ((HeaderField)entries.get(i)).getValue().equals(entry.getValue())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Find the table index of a matching field name.
     */
    public int findNameIndex(String name)
    {
        int index = -1;

        // Look down the list for an exact match
        for (int i = 1; i < entries.size(); i++) {
            if (((HeaderField)entries.get(i)).getName().equals(name))
                return i;
        }

        return index;
    }
}
