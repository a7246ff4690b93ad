/*
 * Named collection of ResponseCache entries, looked up by upper-cased label, with a numeric state
 * that the mutators change. replaceValues rebuilds every entry from TableInfo records and sets
 * state 3. putEntry adds or replaces one entry and sets state 2, and setState sets 3 for a null
 * message and 2 otherwise, both only when state is not already 3. update sets state 1 after
 * clearing an expired list or updating each entry, with expiry judged by the inherited isExpired
 * against a timeout in milliseconds.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class KeyedList extends NamedNode2 {

    /**
     * The name in upper case, so that lookups ignore case.
     */
    public String key;

    private String name;

    private List<ResponseCache> entries;

    private int state;

    private RedisSession config;

    public KeyedList(String name, RedisSession config) {
        super(config);
        this.config = config;
        this.name = name;
        this.key = name.toUpperCase();
        this.entries = new ArrayList<ResponseCache>();
    }

    /**
     * An expired list drops all of its entries; otherwise each entry is updated with the same
     * timeout.
     */
    public void update(int timeOutMillis) {
        if (isExpired(timeOutMillis))
            entries.clear();
        else {
            for (int i = 0; i < entries.size(); i++)
                entries.get(i).update(timeOutMillis);
        }
        state = 1;
    }


    public String getName() {
        return name;
    }


    public List<ResponseCache> getEntries() {
        return entries;
    }


    /**
     * Returns the position of the first entry whose label equals the key in upper case, or -1 for
     * a null or unmatched key; a label stored in any other case never matches.
     */
    public int indexOf(String key) {
        if (key == null)
            return -1;
        String caseInsensitive = key.toUpperCase();
        for (int i = 0; i < entries.size(); i++) {
            if (caseInsensitive.toUpperCase().equals(entries.get(i).label))
                return i;
        }
        return -1;
    }


    public void setState(String message) {
        if (state != 3)
            state = message == null ? 3 : 2;
    }


    public int getState() {
        return state;
    }


    public ResponseCache getEntry(String schemaKey) {
        int index = indexOf(schemaKey);
        if (index > -1)
            return entries.get(index);
        return null;
    }


    /**
     * Null when expired; otherwise a new list of each entry's TableInfo, in entry order.
     */
    List<TableInfo> getValues(int timeOutMillis) {
        if (isExpired(timeOutMillis))
            return null;
        List tables = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            tables.add(entries.get(i).getTableInfo());
        }
        return tables;
    }


    public void replaceValues(TableInfo[] tables) {
        entries.clear();
        state = 3;
        for (int i = 0; i < tables.length; i++) {
            entries.add(new ResponseCache(tables[i], config));
        }
    }


    /**
     * The entry is built from schemaKey before a null is replaced by the session's schema name, so
     * that name is used only to find an existing entry with the same label. A match is replaced in
     * place; otherwise the new entry is appended.
     */
    public ResponseCache putEntry(String schemaKey) {
        int index = -1;
        ResponseCache entry = new ResponseCache(new TableInfo(name, schemaKey, null), config);
        if (schemaKey == null)
            schemaKey = config.getSchemaName();
        String caseInsensitive = schemaKey.toUpperCase();
        for (int i = 0; i < entries.size(); i++) {
            if (caseInsensitive.equals(entries.get(i).label)) {
                index = i;
                break;
            }
        }
        if (state != 3)
            state = 2;
        if (index >= 0) {
            entries.set(index, entry);
        } else {
            entries.add(entry);
        }
        return entry;
    }
}
