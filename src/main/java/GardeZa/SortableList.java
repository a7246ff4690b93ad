/*
 * Wraps a list of items with sorting by the subclass's compare, filtering by match mode, and
 * lookup by name that ignores case. Names come from nameOf and are cached in a Hashtable from
 * upper-cased name to position. The cache is built on the first lookup and dropped by every method
 * of this class that changes the list, so it never points at a moved item. Subclasses may override
 * extraFor and matches for keyed filtering and custom modes. The ExtraInfo accessors throw on
 * every call.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * List of items that can be sorted, filtered and looked up by name.
 */
public abstract class SortableList<T> implements Comparator<T>
{
   /**
    * MATCH_ANY has no case in filterBy, so it and any unknown mode fall through to matches, which
    * here keeps every item.
    */
   public static final int MATCH_ANY = 0;
   public static final int MATCH_EXACT = 1;
   public static final int MATCH_PREFIX = 2;
   public static final int MATCH_SUFFIX = 3;
   public static final int MATCH_CONTAINS = 4;
   public static final int MATCH_SIMILAR = 5;

   protected List<T> items = new ArrayList<T>();
   private Hashtable<String, Integer> nameIndex;  // Name column to index number

   protected SortableList(final T[] objects)
   {
      for (final T value : objects)
         items.add(value);
   }

   protected SortableList(final T value)
   {
      items.add(value);
   }

   public int size()
   {
      return items.size();
   }

   public void sort()
      throws ApiException2
   {
      // Collections.sort uses this object's own compare, and the index is dropped because
      // positions change.
      Collections.sort(items, this);
      invalidateIndex();
   }

   public void filter(final int column, final String type)
   {
      filterBy(column, type, null);
   }

   public void filterBy(final int column, final String type, final String name)
   {
      // The filter text becomes lower case, with null as "". Exact matching ignores case, but
      // prefix, suffix and contains compare the normalized item text against that lower-cased
      // value.
      String value = type == null ? "" : type;
      value = value.toLowerCase();
      final List copy = new ArrayList();
      final Iterator it = items.iterator();
      while (it.hasNext())
      {
         final T t = (T) it.next();
         // Items whose text is null are dropped. For example, filterBy(MATCH_PREFIX, "Cu", null)
         // keeps items whose normalized name starts with "cu".
         String s = name == null ? nameOf(t) : extraFor(t, name);
         if (s == null)
            continue;
         s = StringUtil.normalize(s);
         boolean keep = false;
         switch (column)
         {
            case MATCH_EXACT:
               keep = s.equalsIgnoreCase(value);
               break;
            case MATCH_PREFIX:
               keep = s.startsWith(value);
               break;
            case MATCH_SUFFIX:
               keep = s.endsWith(value);
               break;
            case MATCH_CONTAINS:
               keep = s.contains(value);
               break;
            case MATCH_SIMILAR:
               // The pattern is passed first and the item text second.
               keep = StringUtil.matchesPattern(value, s);
               break;
            default:
               keep = matches(t, column, value, name);
               break;
         }
         if (keep)
            copy.add(t);
      }
      // A new list replaces items, so a list obtained earlier from getItems does not see this or
      // later changes.
      items = copy;
      invalidateIndex();
   }

   @Override
   public abstract int compare(T t1, T t2);

   public void addAll(final SortableList<T> program)
      throws ApiException2
   {
      addByName(program, null);
   }

   public void addByName(final SortableList<T> program, final String name)
      throws ApiException2
   {
      // With a name, the item is looked up in program and added only if present.
      if (name != null)
      {
         if (program.containsName(name))
         {
            items.add(program.getByName(name));
            invalidateIndex();
         }
      }
      else
      {
         // Without a name, all of program's items are appended in their order, and duplicates are
         // kept.
         items.addAll(program.items);
         invalidateIndex();
      }
   }

   /**
    * An index outside program's range makes program.get throw ApiException2 before anything is
    * added.
    */
   public void addAt(final SortableList<T> program, final int index)
      throws ApiException2
   {
      // The item comes from program at index.
      items.add(program.get(index));
      invalidateIndex();
   }

   /**
    * add and remove reset the name index, so later lookups by name rebuild it.
    */
   public void add(T value)
   {
      items.add(value);
      invalidateIndex();
   }

   public void remove(T value)
   {
      items.remove(value);
      invalidateIndex();
   }

   /**
    * Each of the four ExtraInfo accessors throws ApiException2 whatever its arguments.
    */
   public String getExtraInfo(int index, String key)
      throws ApiException2
   {
      throw ErrorFactory2.create("ColumnCollection", "ExtraInfo is not implemented on ColumnCollection", new Object[0]);
   }

   public String getExtraInfoByName(String name, String key)
      throws ApiException2
   {
      throw ErrorFactory2.create("ColumnCollection", "ExtraInfo is not implemented on ColumnCollection", new Object[0]);
   }

   public String[] getExtraInfoArray(int index, String key)
      throws ApiException2
   {
      throw ErrorFactory2.create("ColumnCollection", "ExtraInfo is not implemented on ColumnCollection", new Object[0]);
   }

   public String[] getExtraInfoArrayByName(String key)
      throws ApiException2
   {
      throw ErrorFactory2.create("ColumnCollection", "ExtraInfo is not implemented on ColumnCollection", new Object[0]);
   }

   public boolean containsName(String name)
   {
      try
      {
         // Any exception while building the index, including one from nameOf, gives false. A null
         // name is looked up as "", which buildIndex never stores.
         buildIndex();
         String str = name == null ? "" : name.toUpperCase();
         return nameIndex.containsKey(str);
      }
      catch (Exception t)
      {
         return false;
      }
   }

   public void invalidateIndex()
   {
      nameIndex = null;
   }

   public int indexOf(String name)
      throws ApiException2
   {
      buildIndex();
      String str = name == null ? "" : name.toUpperCase();
      if (nameIndex.containsKey(str))
         return nameIndex.get(str).intValue();
      else
         checkKey(name);
      // Reached only when an override of checkKey returns instead of throwing, because the
      // checkKey shown always throws.
      return -1;
   }

   public boolean isEmpty()
   {
      return items == null || items.size() <= 0;
   }

   public T get(int index)
      throws ApiException2
   {
      if (index > -1 && index < items.size())
         return items.get(index);
      else
         checkIndex(index);
      return null;
   }

   /**
    * Returns the backing list; adding or removing items through it bypasses
    * the name index.
    */
   List<T> getItems()
   {
      return items;
   }

   protected void checkIndex(int index)
      throws ApiException2
   {
      throw ErrorFactory2.create("Collection", "The {0} {1} out of range", new Object[]{"index", index});
   }

   protected void checkKey(final String name)
      throws ApiException2
   {
      throw ErrorFactory2.create("Collection", "The key [{0}] does not exist.", new Object[]{name});
   }

   protected abstract String nameOf(final T t);

   protected String extraFor(final T t, final String key)
   {
      return null;
   }

   protected T getByName(String name)
      throws ApiException2
   {
      buildIndex();
      String str = name == null ? "" : name.toUpperCase();
      if (nameIndex.containsKey(str))
      {
         int index = nameIndex.get(str).intValue();
         return items.get(index);
      }
      else
         checkKey(name);
      return null;
   }

   protected int compareNames(String name1, String name2)
   {
      // Two nulls, or a non-null first name with a null second, give 0, and a null first with a
      // non-null second gives -1. For example, ("abc", "ABD") compares "abc" to "abd" and returns
      // a negative value.
      String s1 = name1 == null ? null : name1.toLowerCase();
      String s2 = name2 == null ? null : name2.toLowerCase();
      if (s1 != null)
      {
         if (s2 == null)
            return 0;
         return s1.compareTo(s2);
      }
      else
      {
         if (s2 == null)
            return 0;
         return -1;
      }
   }

   protected boolean matches(final T t, final int column, final String type, final String name)
   {
      return true;
   }

   private void buildIndex()
      throws ApiException2
   {
      if (nameIndex == null)
      {
         nameIndex = new Hashtable<String, Integer>();
         int index = -1;
         // Positions count every item, so items with empty names still use up an index. Names that
         // differ only in case keep the later position, so items A, "", a map "A" to 2.
         for (final T cd : items)
         {
            index++;
            String name = nameOf(cd);
            if (StringUtil.isNullOrEmpty(name))
               continue;
            name = name.toUpperCase();
            nameIndex.put(name, index);
         }
      }
   }

}
