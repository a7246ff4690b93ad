/*
 * Holds a named, described group of NamedSetting items, keyed by each item's name through
 * NetworkUtils helpers.
 */
package LanneTro;

import java.util.Hashtable;

public class ItemGroup
{
    private String      name = "";
    private String      description = "";
    private Hashtable   items = new Hashtable();

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String desc) {
        this.description = desc;
    }

    public void addItem(NamedSetting item) {
        NetworkUtils.mapPut( items, item.getName(), item );
    }

    public NamedSetting getItem(String name) {
        return (NamedSetting)NetworkUtils.mapGet( items, name );
    }

    /**
     * Returns the live table, so any change made through it changes this group.
     */
    public Hashtable getItems() {
        return this.items;
    }
}
