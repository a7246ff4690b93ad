package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Caches driver metadata per key with a timestamp so callers can pass a maximum age and get null
 * once an entry is older than that.
 */
class MetadataCache {
  /**
   * Keys in the three flat caches are upper-cased on both put and get, so lookups ignore the case
   * of the name passed in.
   */
  private Hashtable<String,ExpiringEntry> columnCache
    = new Hashtable<String,ExpiringEntry>();
  private Hashtable<String,ExpiringEntry> keyCache
    = new Hashtable<String,ExpiringEntry>();
  private Hashtable<String, ExpiringEntry> detailCache
    = new Hashtable<String,ExpiringEntry>();
  private RedisSession settings;
  // Table, view and schema info
  private InfoCacheList infoCache = null;

  public MetadataCache(RedisSession param1RedisSession)
  {
    this.settings = param1RedisSession;
    infoCache = new InfoCacheList(this.settings);
  }

  /**
   * Removes each entry whose age exceeds the given limit. A Hashtable key enumeration does not
   * fail fast, so removing during the walk does not throw.
   */
  private void removeExpired(Hashtable<String, ExpiringEntry> paramHashtable, int paramInt)
  {
    Enumeration<String> localEnumeration = paramHashtable.keys();
    while (localEnumeration.hasMoreElements())
    {
      String str = localEnumeration.nextElement();
      ExpiringEntry localExpiringEntry = paramHashtable.get(str);
      if (localExpiringEntry.isExpired(paramInt))
        paramHashtable.remove(str);
    }
  }

  /**
   * Expires nested info only when the list reports that it needs it, under the list's own lock.
   */
  private void evictInfo(InfoCacheList paramParameterList, int paramInt)
  {
    synchronized (paramParameterList)
    {
      if (paramParameterList.isExpired(paramInt))
        paramParameterList.applyToItems(paramInt);
    }
  }

  /**
   * Returns null both when the name was never cached and when the entry is older than the given
   * age, so callers cannot tell a miss from a stale hit.
   */
  public ColumnInfo2[] getColumns(String paramString, int paramInt)
  {
    ExpiringEntry localExpiringEntry = columnCache.get(paramString.toUpperCase());
    if ((localExpiringEntry != null) && (!localExpiringEntry.isExpired(paramInt)))
    {
      return (ColumnInfo2[])localExpiringEntry.value;
    }
    return null;
  }

  /**
   * The timestamp is taken at insertion, so age counts from the last put, not from the first.
   */
  public void putColumns(String paramString, ColumnInfo2[] paramArrayOfColumnInfo)
  {
    ExpiringEntry localExpiringEntry = new ExpiringEntry();
    localExpiringEntry.value = paramArrayOfColumnInfo;
    localExpiringEntry.timestamp = System.currentTimeMillis();
    columnCache.put(paramString.toUpperCase(), localExpiringEntry);
  }

  public IndexInfo[] getDetails(String paramString, int paramInt)
  {
    ExpiringEntry localExpiringEntry = detailCache.get(paramString.toUpperCase());
    if ((localExpiringEntry != null) && (!localExpiringEntry.isExpired(paramInt)))
    {
      return (IndexInfo[])localExpiringEntry.value;
    }
    return null;
  }

  public void putDetails(String paramString, IndexInfo[] paramArrayOfIndexInfo)
  {
    ExpiringEntry localExpiringEntry = new ExpiringEntry();
    localExpiringEntry.value = paramArrayOfIndexInfo;
    localExpiringEntry.timestamp = System.currentTimeMillis();
    detailCache.put(paramString.toUpperCase(), localExpiringEntry);
  }

  public ProcedureParamInfo[] getKeys(String paramString, int paramInt)
  {
    ExpiringEntry localExpiringEntry = keyCache.get(paramString.toUpperCase());
    if ((localExpiringEntry != null) && (!localExpiringEntry.isExpired(paramInt)))
    {
      return (ProcedureParamInfo[])localExpiringEntry.value;
    }
    return null;
  }

  public void putKeys(String paramString, ProcedureParamInfo[] paramArrayOfProcedureParamInfo)
  {
    ExpiringEntry localExpiringEntry = new ExpiringEntry();
    localExpiringEntry.value = paramArrayOfProcedureParamInfo;
    localExpiringEntry.timestamp = System.currentTimeMillis();
    keyCache.put(paramString.toUpperCase(), localExpiringEntry);
  }

  public void putTableNames(String[] paramArrayOfString)
  {
    synchronized (infoCache)
    {
      infoCache.setNames(paramArrayOfString);
    }
  }

  public String[] getTableNames(int paramInt)
  {
    synchronized (infoCache)
    {
      return infoCache.getNames(paramInt);
    }

  }

  /**
   * A null name means the rows span several catalogs, so each row is filed under its own catalog
   * and schema, with the session's values used when a row has none.
   */
  public void putTableInfo(String paramString, TableInfo[] paramArrayOfTableInfo)
  {
    Object localObject;
    if (paramString == null)
    {
      synchronized (infoCache)
      {
        infoCache.updateMode(paramString);
      }
      for (int i = 0; i < paramArrayOfTableInfo.length; i++)
      {
        TableInfo localTableInfo = paramArrayOfTableInfo[i];
        String str1 = localTableInfo.getCatalogName();
        if (str1 == null)
          str1 = settings.getCatalogName();
        // The lookup runs outside the lock; if it misses, addOrReplace runs under the lock, so two
        // threads racing here can both create the list, and the later one replaces the earlier.
        localObject = infoCache.findItem(str1);
        String str2;
        if (localObject == null)
          synchronized (infoCache)
          {
            localObject = infoCache.addOrReplace(str1);
          }
        synchronized (localObject)
        {
          ((KeyedList)localObject).setState(null);
          str2 = localTableInfo.getTableName();
          if (str2 == null)
            str2 = settings.getSchemaName();
          ((KeyedList)localObject).putEntry(str2);
        }
      }
    }
    else
    {
      // With a named catalog, the whole value set of that one list is replaced in a single step.
      synchronized (infoCache)
      {
        infoCache.updateMode(paramString);
      }
      KeyedList localKeyedList = infoCache.findItem(paramString);
      if (localKeyedList == null)
        synchronized (infoCache)
        {
          localKeyedList = infoCache.addOrReplace(paramString);
          localKeyedList.setState(null);
        }
      synchronized (localKeyedList)
      {
        localKeyedList.replaceValues(paramArrayOfTableInfo);
      }
    }
  }

  public TableInfo[] getSchemas(String paramString, int paramInt)
  {
    return getTableInfo(paramString, paramInt);
  }

  /**
   * Returns null rather than an empty array when nothing is cached, so an empty result always
   * reads as a miss.
   */
  public TableInfo[] getTableInfo(String paramString, int paramInt)
  {
    ArrayList localArrayList = new ArrayList();
    if (paramString != null)
    {
      KeyedList localKeyedList = infoCache.findItem(paramString);
      if (localKeyedList == null)
        return null;
      synchronized (localKeyedList)
      {
        List localList = localKeyedList.getValues(paramInt);
        if (localList == null)
          return null;
        localArrayList.addAll(localList);
      }
    }
    else
    {
      synchronized (infoCache)
      {
        // A call without a name is answered only when mode 3 is set; in any other mode it falls
        // through to the empty list and returns null.
        if (infoCache.getMode() == 3)
        {
          String[] arrayOfString = infoCache.getNames(paramInt);
          if (arrayOfString == null)
            return null;
          for (int j = 0; j < arrayOfString.length; j++)
          {
            // If any listed name has expired values, the whole answer is treated as a miss, so a
            // partial list is never returned.
            List localList2 = infoCache.findItem(arrayOfString[j]).getValues(paramInt);
            if (localList2 == null)
              return null;
            localArrayList.addAll(localList2);
          }
        }
      }
    }
    Object localObject1 = localArrayList.size() == 0 ? null : (TableInfo[])localArrayList.toArray(new TableInfo[localArrayList.size()]);
    return (TableInfo[])localObject1;
  }

  /**
   * Without both a catalog and a schema, each row is stored singly under the keys it carries
   * itself, with session defaults filling in nulls; with both given, the array is stored as one
   * block.
   */
  public void putColumnDetails(String paramString1, String paramString2, String paramString3, TableInfo3[] paramArrayOfTableInfo3)
  {
    Object localObject;
    if ((paramString1 == null) || (paramString2 == null))
    {
      for (int i = 0; i < paramArrayOfTableInfo3.length; i++)
      {
        TableInfo3 localTableInfo3 = paramArrayOfTableInfo3[i];
        String str1 = paramString1 == null ? localTableInfo3.getCatalogName() : paramString1;
        String str2 = paramString2 == null ? localTableInfo3.getTableName() : paramString2;
        if (str1 == null)
          str1 = settings.getCatalogName();
        if (str2 == null)
          str2 = settings.getSchemaName();
        synchronized (infoCache)
        {
          // The mode is updated before every lookup so that later null-catalog reads can tell
          // whether the cache holds data from an unfiltered fetch.
          infoCache.updateMode(paramString1);
        }
        localObject = infoCache.findItem(str1);
        if (localObject == null)
          synchronized (infoCache)
          {
            infoCache.updateMode(paramString1);
            localObject = infoCache.addOrReplace(str1);
          }
        ResponseCache localResponseCache2 = ((KeyedList)localObject).getEntry(str2);
        if (localResponseCache2 == null)
          synchronized (localObject)
          {
            ((KeyedList)localObject).setState(paramString2);
            localResponseCache2 = ((KeyedList)localObject).putEntry(str2);
          }
        else
          synchronized (localObject)
          {
            ((KeyedList)localObject).setState(paramString2);
          }
        // The marker is set before the columns are stored, and both happen under the entry's lock
        // so a reader never sees one without the other.
        synchronized (localResponseCache2)
        {
          localResponseCache2.setAltColumnMarker(paramString3);
          localResponseCache2.putAltColumns(paramString3, new TableInfo3[] { paramArrayOfTableInfo3[i] });
        }
      }
    }
    else
    {
      KeyedList localKeyedList = infoCache.findItem(paramString1);
      if (localKeyedList == null)
        synchronized (infoCache)
        {
          infoCache.updateMode(paramString1);
          localKeyedList = infoCache.addOrReplace(paramString1);
        }
      ResponseCache localResponseCache1 = localKeyedList.getEntry(paramString2);
      if (localResponseCache1 == null)
        synchronized (localKeyedList)
        {
          localKeyedList.setState(paramString2);
          localResponseCache1 = localKeyedList.putEntry(paramString2);
        }
      synchronized (localResponseCache1)
      {
        localResponseCache1.setAltColumnMarker(paramString3);
        localResponseCache1.putAltColumns(paramString3, paramArrayOfTableInfo3);
      }
    }
  }

  /**
   * The flag i starts at 1 and any expired, missing or incomplete part drops it to 0, so the
   * result is either the full cached set or null.
   */
  public TableInfo3[] getColumnDetails(String paramString1, String paramString2, String paramString3, int paramInt)
  {
    int i = 1;
    ArrayList localArrayList = new ArrayList();
    if (paramString1 == null)
    {
      synchronized (infoCache)
      {
        if (infoCache.getMode() == 3)
        {
          List localList = infoCache.getItems();
          for (int m = 0; m < localList.size(); m++)
          {
            KeyedList localKeyedList = (KeyedList)localList.get(m);
            if (localKeyedList.isExpired(paramInt))
            {
              i = 0;
              break;
            }
            if (paramString2 == null)
            {
              // An unfiltered schema read needs the list to be in state 3; otherwise the cache may
              // hold only some schemas, and the read misses.
              if (localKeyedList.getState() != 3)
              {
                i = 0;
                break;
              }
              List localList2 = localKeyedList.getEntries();
              for (int n = 0; n < localList2.size(); n++)
              {
                ResponseCache localResponseCache = (ResponseCache)localList2.get(n);
                if (localResponseCache.isExpired(paramInt))
                {
                  i = 0;
                  break;
                }
                List localList3 = localResponseCache.getAltColumns(paramString3, paramInt);
                if (localList3 != null)
                {
                  localArrayList.addAll(localList3);
                }
              }
              // Finding no rows counts as a miss, so an empty array is never returned from this
              // branch.
              if (localArrayList.size() == 0)
                i = 0;
            }
            else
            {
              ResponseCache localResponseCache = localKeyedList.getEntry(paramString2);
              if ((localResponseCache == null) || (localResponseCache.isExpired(paramInt)))
              {
                i = 0;
                break;
              }
              List localList4 = localResponseCache.getAltColumns(paramString3, paramInt);
              if (localList4 == null)
              {
                i = 0;
                break;
              }
              localArrayList.addAll(localList4);
            }
          }
        }
        else
        {
          i = 0;
        }
      }
    }
    else
    {
      KeyedList localKeyedList = infoCache.findItem(paramString1);
      if ((localKeyedList == null) || (localKeyedList.isExpired(paramInt)))
      {
        i = 0;
      }
      else
      {
        synchronized (localKeyedList)
        {
          if (paramString2 == null)
          {
            if (localKeyedList.getState() == 3)
            {
              List localList1 = localKeyedList.getEntries();
              for (int k = 0; k < localList1.size(); k++)
              {
                ResponseCache localResponseCache = (ResponseCache)localList1.get(k);
                if (localResponseCache.isExpired(paramInt))
                {
                  i = 0;
                  break;
                }
                List localList5 = localResponseCache.getAltColumns(paramString3, paramInt);
                if (localList5 != null)
                  localArrayList.addAll(localList5);
              }
              if (localArrayList.size() == 0)
                i = 0;
            }
            else
            {
              i = 0;
            }
          }
          else
          {
            ResponseCache localResponseCache = localKeyedList.getEntry(paramString2);
            if ((localResponseCache == null) || (localResponseCache.isExpired(paramInt)))
            {
              i = 0;
            }
            else
            {
              List localList6 = localResponseCache.getAltColumns(paramString3, paramInt);
              if (localList6 == null)
              {
                i = 0;
              }
              else
              {
                localArrayList.addAll(localList6);
              }
            }
          }
        }
      }
    }
    // With i still 1 but nothing collected, the result is an empty array, not null. This only
    // happens when the named schema's list is empty.
    Object localObject = null;

    if (i != 0)
      localObject = (TableInfo3[])localArrayList.toArray(new TableInfo3[localArrayList.size()]);
    return (TableInfo3[])localObject;
  }

  /**
   * Has the same shape as putColumnDetails but fills the plain column slot through setColumnMarker
   * and putColumns instead of the alternate one.
   */
  public void removeColumnDetails(String paramString1, String paramString2, String paramString3, TableInfo3[] paramArrayOfTableInfo3)
  {
    Object localObject;
    if ((paramString1 == null) || (paramString2 == null))
    {
      for (int i = 0; i < paramArrayOfTableInfo3.length; i++)
      {
        TableInfo3 localTableInfo3 = paramArrayOfTableInfo3[i];
        String str1 = paramString1 == null ? localTableInfo3.getCatalogName() : paramString1;
        String str2 = paramString2 == null ? localTableInfo3.getTableName() : paramString2;
        if (str1 == null)
          str1 = settings.getCatalogName();
        if (str2 == null)
          str2 = settings.getSchemaName();
        synchronized (infoCache)
        {
          infoCache.updateMode(paramString1);
        }
        localObject = infoCache.findItem(str1);
        if (localObject == null)
          synchronized (infoCache)
          {
            infoCache.updateMode(paramString1);
            localObject = infoCache.addOrReplace(str1);
          }
        ResponseCache localResponseCache2 = ((KeyedList)localObject).getEntry(str2);
        if (localResponseCache2 == null)
          synchronized (localObject)
          {
            ((KeyedList)localObject).setState(paramString2);
            localResponseCache2 = ((KeyedList)localObject).putEntry(str2);
          }
        else
          synchronized (localObject)
          {
            ((KeyedList)localObject).setState(paramString2);
          }
        synchronized (localResponseCache2)
        {
          localResponseCache2.setColumnMarker(paramString3);
          localResponseCache2.putColumns(paramString3, new TableInfo3[] { paramArrayOfTableInfo3[i] });
        }
      }
    }
    else
    {
      KeyedList localKeyedList = infoCache.findItem(paramString1);
      if (localKeyedList == null)
        synchronized (infoCache)
        {
          infoCache.updateMode(paramString1);
          localKeyedList = infoCache.addOrReplace(paramString1);
        }
      ResponseCache localResponseCache1 = localKeyedList.getEntry(paramString2);
      if (localResponseCache1 == null)
        synchronized (localKeyedList)
        {
          localKeyedList.setState(paramString2);
          localResponseCache1 = localKeyedList.putEntry(paramString2);
        }
      synchronized (localResponseCache1)
      {
        localResponseCache1.setColumnMarker(paramString3);
        localResponseCache1.putColumns(paramString3, paramArrayOfTableInfo3);
      }
    }
  }

  /**
   * Reads the plain column slot that removeColumnDetails fills; the miss rules are those of
   * getColumnDetails.
   */
  public TableInfo3[] getColumnDetailsRaw(String paramString1, String paramString2, String paramString3, int paramInt)
  {
    int i = 1;
    ArrayList localArrayList = new ArrayList();
    if (paramString1 == null)
    {
      synchronized (infoCache)
      {
        if (infoCache.getMode() == 3)
        {
          List localList = infoCache.getItems();
          for (int m = 0; m < localList.size(); m++)
          {
            KeyedList localKeyedList = (KeyedList)localList.get(m);
            if (localKeyedList.isExpired(paramInt))
            {
              i = 0;
              break;
            }
            if (paramString2 == null)
            {
              if (localKeyedList.getState() != 3)
              {
                i = 0;
                break;
              }
              List localList2 = localKeyedList.getEntries();
              for (int n = 0; n < localList2.size(); n++)
              {
                ResponseCache localResponseCache = (ResponseCache)localList2.get(n);
                if (localResponseCache.isExpired(paramInt))
                {
                  i = 0;
                  break;
                }
                List localList3 = localResponseCache.getColumns(paramString3, paramInt);
                if (localList3 != null)
                {
                  localArrayList.addAll(localList3);
                }
              }
              if (localArrayList.size() == 0)
                i = 0;
            }
            else
            {
              ResponseCache localResponseCache = localKeyedList.getEntry(paramString2);
              if ((localResponseCache == null) || (localResponseCache.isExpired(paramInt)))
              {
                i = 0;
                break;
              }
              List localList4 = localResponseCache.getColumns(paramString3, paramInt);
              if (localList4 == null)
              {
                i = 0;
                break;
              }
              localArrayList.addAll(localList4);
            }
          }
        }
        else
        {
          i = 0;
        }
      }
    }
    else
    {
      KeyedList localKeyedList = infoCache.findItem(paramString1);
      if ((localKeyedList == null) || (localKeyedList.isExpired(paramInt)))
      {
        i = 0;
      }
      else
      {
        synchronized (localKeyedList)
        {
          if (paramString2 == null)
          {
            if (localKeyedList.getState() == 3)
            {
              List localList1 = localKeyedList.getEntries();
              for (int k = 0; k < localList1.size(); k++)
              {
                ResponseCache localResponseCache = (ResponseCache)localList1.get(k);
                if (localResponseCache.isExpired(paramInt))
                {
                  i = 0;
                  break;
                }
                List localList5 = localResponseCache.getColumns(paramString3, paramInt);
                if (localList5 != null)
                  localArrayList.addAll(localList5);
              }
              if (localArrayList.size() == 0)
                i = 0;
            }
            else
            {
              i = 0;
            }
          }
          else
          {
            ResponseCache localResponseCache = localKeyedList.getEntry(paramString2);
            if ((localResponseCache == null) || (localResponseCache.isExpired(paramInt)))
            {
              i = 0;
            }
            else
            {
              List localList6 = localResponseCache.getColumns(paramString3, paramInt);
              if (localList6 == null)
              {
                i = 0;
              }
              else
              {
                localArrayList.addAll(localList6);
              }
            }
          }
        }
      }
    }
    Object localObject = null;
    if (i != 0)
      localObject = (TableInfo3[])localArrayList.toArray(new TableInfo3[localArrayList.size()]);
    return (TableInfo3[])localObject;
  }

  /**
   * Stores procedure rows using the same catalog and schema keying as putColumnDetails.
   */
  public void putIndexes(String paramString1, String paramString2, String paramString3, ProcedureInfo[] paramArrayOfProcedureInfo)
  {
    Object localObject;
    if ((paramString1 == null) || (paramString2 == null))
    {
      for (int i = 0; i < paramArrayOfProcedureInfo.length; i++)
      {
        ProcedureInfo localProcedureInfo = paramArrayOfProcedureInfo[i];
        String str1 = paramString1 == null ? localProcedureInfo.getCatalogName() : paramString1;
        String str2 = paramString2 == null ? localProcedureInfo.getTableName() : paramString2;
        if (str1 == null)
          str1 = settings.getCatalogName();
        if (str2 == null)
          str2 = settings.getSchemaName();
        synchronized (infoCache)
        {
          infoCache.updateMode(paramString1);
        }
        localObject = infoCache.findItem(str1);
        if (localObject == null)
          synchronized (infoCache)
          {
            infoCache.updateMode(paramString1);
            localObject = infoCache.addOrReplace(str1);
          }
        ResponseCache localResponseCache2 = ((KeyedList)localObject).getEntry(str2);
        if (localResponseCache2 == null)
          synchronized (localObject)
          {
            ((KeyedList)localObject).setState(paramString2);
            localResponseCache2 = ((KeyedList)localObject).putEntry(str2);
          }
        else
          synchronized (localObject)
          {
            ((KeyedList)localObject).setState(paramString2);
          }
        synchronized (localResponseCache2)
        {
          localResponseCache2.setProcedureMarker(paramString3);
          localResponseCache2.putProcedures(paramString3, new ProcedureInfo[] { paramArrayOfProcedureInfo[i] });
        }
      }
    }
    else
    {
      KeyedList localKeyedList = infoCache.findItem(paramString1);
      if (localKeyedList == null)
        synchronized (infoCache)
        {
          infoCache.updateMode(paramString1);
          localKeyedList = infoCache.addOrReplace(paramString1);
        }
      ResponseCache localResponseCache1 = localKeyedList.getEntry(paramString2);
      if (localResponseCache1 == null)
        synchronized (localKeyedList)
        {
          localKeyedList.setState(paramString2);
          localResponseCache1 = localKeyedList.putEntry(paramString2);
        }
      synchronized (localResponseCache1)
      {
        localResponseCache1.setProcedureMarker(paramString3);
        localResponseCache1.putProcedures(paramString3, paramArrayOfProcedureInfo);
      }
    }
  }

  /**
   * Reads the procedure rows stored by putIndexes; any expired or missing part makes the whole
   * call return null.
   */
  public ProcedureInfo[] getIndexes(String paramString1, String paramString2, String paramString3, int paramInt)
  {
    int i = 1;
    ArrayList localArrayList = new ArrayList();
    if (paramString1 == null)
    {
      synchronized (infoCache)
      {
        if (infoCache.getMode() == 3)
        {
          List localList = infoCache.getItems();
          for (int m = 0; m < localList.size(); m++)
          {
            KeyedList localKeyedList = (KeyedList)localList.get(m);
            if (localKeyedList.isExpired(paramInt))
            {
              i = 0;
              break;
            }
            if (paramString2 == null)
            {
              if (localKeyedList.getState() != 3)
              {
                i = 0;
                break;
              }
              List localList2 = localKeyedList.getEntries();
              for (int n = 0; n < localList2.size(); n++)
              {
                ResponseCache localResponseCache = (ResponseCache)localList2.get(n);
                if (localResponseCache.isExpired(paramInt))
                {
                  i = 0;
                  break;
                }
                List localList3 = localResponseCache.getProcedures(paramString3, paramInt);
                if (localList3 != null)
                {
                  localArrayList.addAll(localList3);
                }
              }
              if (localArrayList.size() == 0)
                i = 0;
            }
            else
            {
              ResponseCache localResponseCache = localKeyedList.getEntry(paramString2);
              if ((localResponseCache == null) || (localResponseCache.isExpired(paramInt)))
              {
                i = 0;
                break;
              }
              List localList4 = localResponseCache.getProcedures(paramString3, paramInt);
              if (localList4 == null)
              {
                i = 0;
                break;
              }
              localArrayList.addAll(localList4);
            }
          }
        }
        else
        {
          i = 0;
        }
      }
    }
    else
    {
      KeyedList localKeyedList = infoCache.findItem(paramString1);
      if ((localKeyedList == null) || (localKeyedList.isExpired(paramInt)))
      {
        i = 0;
      }
      else
      {
        synchronized (localKeyedList)
        {
          if (paramString2 == null)
          {
            if (localKeyedList.getState() == 3)
            {
              List localList1 = localKeyedList.getEntries();
              for (int k = 0; k < localList1.size(); k++)
              {
                ResponseCache localResponseCache = (ResponseCache)localList1.get(k);
                if (localResponseCache.isExpired(paramInt))
                {
                  i = 0;
                  break;
                }
                List localList5 = localResponseCache.getProcedures(paramString3, paramInt);
                if (localList5 != null)
                  localArrayList.addAll(localList5);
              }
              if (localArrayList.size() == 0)
                i = 0;
            }
            else
            {
              i = 0;
            }
          }
          else
          {
            ResponseCache localResponseCache = localKeyedList.getEntry(paramString2);
            if ((localResponseCache == null) || (localResponseCache.isExpired(paramInt)))
            {
              i = 0;
            }
            else
            {
              List localList6 = localResponseCache.getProcedures(paramString3, paramInt);
              if (localList6 == null)
              {
                i = 0;
              }
              else
              {
                localArrayList.addAll(localList6);
              }
            }
          }
        }
      }
    }
    Object localObject = null;
    if (i != 0)
      localObject = (ProcedureInfo[])localArrayList.toArray(new ProcedureInfo[localArrayList.size()]);
    return (ProcedureInfo[])localObject;
  }

  /**
   * Sweeps only the column cache and the nested info; entries in the key and detail caches are
   * dropped only when a read finds them too old.
   */
  public void clearExpired(int paramInt)
  {
    removeExpired(columnCache, paramInt);
    evictInfo(infoCache, paramInt);
  }

  /**
   * Builds a diagnostic summary; the cast on each entry assumes the column cache holds only
   * ColumnInfo2 arrays.
   */
  public String describe()
  {
    StringBuffer localStringBuffer = new StringBuffer();

    localStringBuffer.append("\n").append("Table Columns accumulated: " + columnCache.size() + ", Details: ");
    Enumeration<String> localEnumeration1 = columnCache.keys();
    while (localEnumeration1.hasMoreElements())
    {
      String str = localEnumeration1.nextElement();
      ExpiringEntry localExpiringEntry = columnCache.get(str);
      int i = ((ColumnInfo2[])localExpiringEntry.value).length;
      localStringBuffer.append(" " + str + "(Columns:" + i + ", Time:" + new Context3(localExpiringEntry.timestamp) + ")");
    }

    localStringBuffer.append("\nTable Info accumulated: " + infoCache.countValues() + " Items");

    localStringBuffer.append("\nView Info accumulated: " + infoCache.countKeys() + " Items").append("\n");

    localStringBuffer.append("\nSchema Info accumulated: " + infoCache.countNodes() + " Items").append("\n");

    return localStringBuffer.toString();
  }
}
