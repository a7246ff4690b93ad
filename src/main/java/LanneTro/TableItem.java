package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * A database the remoting server offers, with the privilege flags each user holds on it.
 */
public class TableItem
{

  public final static int NONE = 0;

  public final String name;
  public final String title;
  public final String description;

  private final List <Entry> entries;


  public TableItem(String name, String title, String description)
  {
    this.name = name;
    this.title = title;
    this.description = description;
    entries = new ArrayList<>();
  }

  public void addEntry(String user, int flags)
  {
    entries.add(new Entry(user, flags));
  }

  /**
   * Returns the flags of the first entry whose user matches ignoring case, or NONE if nothing
   * matches. The user "%" matches the first non-null entry whatever its user.
   */
  public int privilegesFor(String user)
  {
    for (int i=0; i<entries.size(); i++)
    {
      final Entry entry =  entries.get(i);
      if(entry != null
         && (user.equalsIgnoreCase(entry.user)
             || user.equals("%")))
      {
        return entry.flags;
      }
    }
    return NONE;
  }

  /**
   * Each entry is copied, so changing flags on the copy leaves the original untouched.
   */
  public TableItem clone()
  {
    final  TableItem item = new TableItem(name, title, description);
    for (Entry entry : entries)
    {
      item.entries.add(new Entry(entry.user, entry.flags));
    }
    return item;
  }

  class Entry
  {
    public final String user;
    public int flags;

    public Entry(String user, int flags)
    {
      this.user = user;
      this.flags = flags;
    }
  }
}
