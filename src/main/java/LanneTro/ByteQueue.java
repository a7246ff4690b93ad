package LanneTro;

/**
 * The HPACK header table under the names the HTTP/2 frames call: the fixed entries 1 to 61,
 * then the added ones.
 */
class ByteQueue extends HeaderTable2 {

    public HeaderField get(int index) {
        return getEntry(index);
    }

    public int find(HeaderField field) {
        return indexOfField(field);
    }

    public int findName(String name) {
        return indexOfName(name);
    }

    /**
     * Puts an entry at index; the entries from there on move up by one, so inserting at 62 makes
     * the new entry the first added one.
     */
    public void insert(int index, String name, String value) {
        entries.add(index, new HeaderField(name, value));
    }

    /** Drops the added entries, keeping the fixed ones. */
    public void clear() {
        reset();
    }
}
