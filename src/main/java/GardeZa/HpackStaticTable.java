package GardeZa;

import java.util.Vector;

/**
 * The HpackStaticTable is used to hold the HPACK default static table data
 * used for header compression.
 */
class HpackStaticTable {
    private Vector entries = new Vector();

    HpackStaticTable() {
        resetTable();
    }

    /**
     * Reset the table to its initial static state.
     */
    public void resetTable() {
        // Clearing first lets resetTable run again without doubling the table, and it undoes any
        // insertEntry.
        entries.clear();
        // Position 0 is a placeholder, so the 1 based HPACK indexes map straight onto Vector
        // positions. Both searches start at 1 and never match it.
        entries.add(new HeaderField2("", ""));
        // Entries 1 to 61 must stay in this order, because each position is the index written in
        // header blocks.
        entries.add(new HeaderField2(":authority", ""));
        entries.add(new HeaderField2(":method", "GET"));
        entries.add(new HeaderField2(":method", "POST"));
        entries.add(new HeaderField2(":path", "/"));
        entries.add(new HeaderField2(":path", "/index.html"));
        entries.add(new HeaderField2(":scheme", "http"));
        entries.add(new HeaderField2(":scheme", "https"));
        entries.add(new HeaderField2(":status", "200"));
        entries.add(new HeaderField2(":status", "204"));
        entries.add(new HeaderField2(":status", "206"));
        entries.add(new HeaderField2(":status", "304"));
        entries.add(new HeaderField2(":status", "400"));
        entries.add(new HeaderField2(":status", "404"));
        entries.add(new HeaderField2(":status", "500"));
        entries.add(new HeaderField2("accept-charset", ""));
        entries.add(new HeaderField2("accept-encoding", "gzip, deflate"));
        entries.add(new HeaderField2("accept-language", ""));
        entries.add(new HeaderField2("accept-ranges", ""));
        entries.add(new HeaderField2("accept", "")); 
        entries.add(new HeaderField2("access-control-allow-origin", ""));
        entries.add(new HeaderField2("age", ""));
        entries.add(new HeaderField2("allow", ""));
        entries.add(new HeaderField2("authorization", ""));
        entries.add(new HeaderField2("cache-control", ""));
        entries.add(new HeaderField2("content-disposition", ""));
        entries.add(new HeaderField2("content-encoding", ""));
        entries.add(new HeaderField2("content-language", ""));
        entries.add(new HeaderField2("content-length", ""));
        entries.add(new HeaderField2("content-location", ""));
        entries.add(new HeaderField2("content-range", ""));
        entries.add(new HeaderField2("content-type", ""));
        entries.add(new HeaderField2("cookie", ""));
        entries.add(new HeaderField2("date", ""));
        entries.add(new HeaderField2("etag", ""));
        entries.add(new HeaderField2("expect", ""));
        entries.add(new HeaderField2("expires", ""));
        entries.add(new HeaderField2("from", ""));
        entries.add(new HeaderField2("host", ""));
        entries.add(new HeaderField2("if-match", ""));
        entries.add(new HeaderField2("if-modified-since", ""));
        entries.add(new HeaderField2("if-none-match", ""));
        entries.add(new HeaderField2("if-range", ""));
        entries.add(new HeaderField2("if-unmodified-since", ""));
        entries.add(new HeaderField2("last-modified", ""));
        entries.add(new HeaderField2("link", ""));
        entries.add(new HeaderField2("location", ""));
        entries.add(new HeaderField2("max-forwards", ""));
        entries.add(new HeaderField2("proxy-authenticate", ""));
        entries.add(new HeaderField2("proxy-authorization", ""));
        entries.add(new HeaderField2("range", ""));
        entries.add(new HeaderField2("referer", ""));
        entries.add(new HeaderField2("refresh", ""));
        entries.add(new HeaderField2("retry-after", ""));
        entries.add(new HeaderField2("server", ""));
        entries.add(new HeaderField2("set-cookie", ""));
        entries.add(new HeaderField2("strict-transport-security", ""));
        entries.add(new HeaderField2("transfer-encoding", ""));
        entries.add(new HeaderField2("user-agent", ""));
        entries.add(new HeaderField2("vary", ""));
        entries.add(new HeaderField2("via", ""));
        entries.add(new HeaderField2("www-authenticate", ""));
    }

    /**
     * Retrieve an entry from the static table by index.
     * @param indx A 1 based index, the value you would encounter in an HPACK
     * header block.
     * @return The entry at the specified index.
     */
    public HeaderField2 getEntry(int indx) {
        // Index 0 returns the placeholder. An index outside 0 to size minus 1 throws
        // ArrayIndexOutOfBoundsException.
        return (HeaderField2)entries.get(indx);
    }

    /**
     * Add an entry to the table.
     * @param indx Where to add the entry.
     * @param name The name of the entry.
     * @param value The value for the entry
     */
    public void insertEntry(int indx, String name, String value) {
        // Inserting shifts every later entry up by one, which changes the index each of them
        // resolves to.
        entries.add(indx, new HeaderField2(name, value));
    }

    /**
     * Finds the numeric index of a particular entry if it exists in this table.
     * @param field The name and value pair to find.
     * @return The index where the name and value pair was located if it exists
     * in the table, otherwise -1, indicating that the value does not exist in
     * the table.
     */
    public int indexOfEntry(HeaderField2 field) {
        // Name and value are compared case sensitively, and the lowest matching index wins, e.g.
        // :method GET gives 2.
        for (int i = 1; i < entries.size(); i++) {
            if (((HeaderField2)entries.get(i)).getName().equals(field.getName()) && ((HeaderField2)entries.get(i)).getValue().equals(field.getValue()))
                return i;
        }
        return -1;
    }

    /**
     * Finds the numeric index of an entry in the table with the given name.
     * @param name The name of the item to find.
     * @return Returns the index of an entry with this name or -1.
     */
    public int indexOfName(String name) {
        int retVal = -1;
        for (int i = 1; i < entries.size(); i++) {
            // The first entry with the name wins, e.g. :status gives 8 even though seven entries
            // carry that name.
            if (((HeaderField2)entries.get(i)).getName().equals(name))
                return i;
        }
        return retVal;
    }
}
