/*
 * Holds AliasEntry objects in insertion order and answers lookups by either an entry's name or its
 * alias.
 */
package GardeZa;

import java.util.Vector;

public class AliasRegistry {
    private Vector<AliasEntry> entries;

    public AliasRegistry() {
        this.entries = new Vector<AliasEntry>();
    }

    public boolean hasEntry(String name) {
        // findEntry returns null when nothing matches, so contains reports false unless a null
        // entry was added.
        return this.entries.contains(this.findEntry(name));
    }

    private String[] lookupValues(String alias) {
        final Vector values = new Vector();

        for (AliasEntry hop : this.entries) {
            if (alias.equals(hop.getName()) || alias.equals(hop.getAlias())) {
                values.addAll(hop.getValues());
            }
        }

        // Values of every matching entry are joined in entry order; getFirstValue returns the
        // first of them, and no match gives null rather than an empty array.
        return values.isEmpty() ? null : ((String[]) values.toArray(new String[values.size()]));
    }

    public String getFirstValue(String name) {
        String[] matches = this.lookupValues(name);

        return (matches == null) ? null : matches[0];
    }

    private AliasEntry findEntry(String name) {
        final String key = PassThroughCommand.normalizeName(name);

        for (AliasEntry hop : this.entries) {
            if (key.equals(hop.getName()) || key.equals(hop.getAlias())) {
                return hop;
            }
        }

        return null;
    }

    void addEntry(AliasEntry entry) {
        this.entries.add(entry);
    }
}
