package LanneTro;

import java.util.Vector;

/**
 * Header table indexed from 1. Slots 1 to 61 are fixed in reset(); an entry added later takes
 * slot 62 and moves the earlier added ones up by one.
 */
class HeaderTable2 {
    protected Vector entries = new Vector();

    HeaderTable2() {
        reset();
    }

    /**
     * Reset the header table
     */

    public void reset() {
        // Clearing first and re-adding keeps the fixed indices stable; any added entries are
        // dropped.
        entries.clear();
        // This placeholder makes index 0 unused, so the first real entry is 1. Removing it would
        // shift every index by one.
        entries.add(new HeaderField("", ""));      // unused, to simplify indexing
        // From here the insertion order is the index: :authority is 1, :method GET is 2, through
        // www-authenticate at 61. Reordering or inserting changes every index after that point.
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
        entries.add(new HeaderField("access-control-allow-origin", ""));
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
        entries.add(new HeaderField("strict-transport-security", ""));
        entries.add(new HeaderField("transfer-encoding", ""));
        entries.add(new HeaderField("user-agent", ""));
        entries.add(new HeaderField("vary", ""));
        entries.add(new HeaderField("via", ""));
        entries.add(new HeaderField("www-authenticate", ""));
    }


    /**
     * get the indexed entry relative to this index table base
     *
     * @param index index
     */

    public HeaderField getEntry(int index) {
        // Index 0 returns the placeholder. Out-of-range values throw from the Vector.
        return (HeaderField) entries.get(index);
    }

    /**
     * add an entry to the table
     *
     * @param name  entry name
     * @param value entryvalue
     */
    public void addEntry(String name, String value) {
        // The newest entry takes index 62 and the older ones move up by one. Nothing is evicted.
        entries.add(62, new HeaderField(name, value));
    }

    /**
     * get the index for entry
     *
     * @param field the entry to look for
     */
    public int indexOfField(HeaderField field) {
        // Starts at 1 to skip the placeholder. Name and value must both match exactly, and the
        // lowest matching index wins; -1 means no match.
        for (int i = 1; i < this.entries.size(); i++) {
            if (((HeaderField) entries.get(i)).getName().equals(field.getName()) && ((HeaderField) entries.get(i)).getValue().equals(field.getValue())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * get the index for entry
     *
     * @param name entry to look for
     */
    public int indexOfName(String name) {
        int result = -1;
        // Returns the lowest index with this name, for example 2 for ":method" even though 3 also
        // matches. Returns -1 when the name is absent.
        for (int i = 1; i < this.entries.size(); i++) {
            if (((HeaderField) entries.get(i)).getName().equals(name)) {
                return i;
            }
        }
        return result;
    }
}
