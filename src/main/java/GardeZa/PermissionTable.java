/*
 * Named list of keys with bit-flag permissions, combined by OR from the single-bit constants.
 * getFlags returns the flags of the first entry whose key matches ignoring case, or NONE; clone
 * builds a new entry for each, so flag changes on the copy leave the original alone.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

public class PermissionTable
{

  public final static int NONE = 0;
  public final static int READ = 1;
  public final static int WRITE = 2;
  public final static int EXECUTE = 4;
  public final static int ADMIN = 8;
  public final static int OWNER = 16;
  /**
   * 1 | 2 | 4 | 8 | 16, which is 31.
   */
  public final static int ALL = READ | WRITE | EXECUTE | ADMIN | OWNER;

  public final String name;
  public final String title;
  public final String description;

  private final List <Entry> entries;


  public PermissionTable(String name, String title, String description)
  {
    this.name = name;
    this.title = title;
    this.description = description;
    entries = new ArrayList<>();
  }

  public void addEntry(String key, int value)
  {
    entries.add(new Entry(key, value));
  }

  public void removeEntry(String key, int mod)
  {
    // does nothing
  }

  /**
   * Duplicate keys may be added, but only the first is ever returned. The key "%" matches the
   * first non-null entry whatever its key.
   */
  public int getFlags(String key)
  {
    for (int i=0; i<entries.size(); i++)
    {
      final Entry entry =  entries.get(i);
      if(entry != null
         && (key.equalsIgnoreCase(entry.key)
             || key.equals("%")))
      {
        return entry.flags;
      }
    }
    return NONE;
  }

  public PermissionTable clone()
  {
    final  PermissionTable table = new PermissionTable(name, title, description);
    for (Entry entry : entries)
    {
      table.entries.add(new Entry(entry.key, entry.flags));
    }
    return table;
  }

  class Entry
  {
    public final String key;
    public int flags;

    public Entry(String key, int value)
    {
      this.key = key;
      flags = value;
    }
  }
}
