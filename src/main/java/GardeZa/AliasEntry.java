package GardeZa;

import java.util.Vector;

/**
 * One entry of an AliasRegistry: a name, its alias and the values given under either.
 */
public class AliasEntry {
    private String name;
    private String alias;
    private Vector<String> values;

    public AliasEntry(String name, String alias, Vector<String> values) {
        this.name = name;
        this.alias = alias;
        this.values = values;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    public Vector<String> getValues() {
        return this.values;
    }
}
