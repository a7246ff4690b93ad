/*
 * Caches database metadata in memory with age-based expiry. Three hashtables keyed by the
 * upper-cased table name hold column, index and procedure-parameter arrays in timestamped entries,
 * while one InfoCacheList holds a KeyedList per catalog whose per-schema ResponseCache objects
 * carry table rows, two kinds of column-detail lists and procedure lists. Put methods create
 * missing catalog and schema nodes on the way down; the tree getters walk the same path and return
 * null unless every node they visit is present and younger than maxAge, so callers treat null as a
 * miss. Writers lock infoCache, then the catalog list, then the schema cache, each in its own
 * block rather than nested.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

class MetadataCache {
  /**
   * Keyed by upper-cased table name; each entry holds a ColumnInfo2[] and the time it was stored.
   * Only this table and infoCache are swept by clearExpired.
   */
  private Hashtable<String,ExpiringEntry> columnCache
    = new Hashtable<String,ExpiringEntry>();
  /**
   * Holds ProcedureParamInfo[] arrays; nothing removes stale entries, getKeys only ignores them.
   */
  private Hashtable<String,ExpiringEntry> keyCache
    = new Hashtable<String,ExpiringEntry>();
  /**
   * Holds IndexInfo[] arrays; like keyCache, it is filtered on read but never swept.
   */
  private Hashtable<String, ExpiringEntry> detailCache
    = new Hashtable<String,ExpiringEntry>();
  /**
   * Supplies the default catalog and schema names used when a row leaves them null.
   */
  private RedisSession settings;
  // Table, view and schema info
  private InfoCacheList infoCache = null;

  public MetadataCache(RedisSession session)
  {
    this.settings = session;
    // The same session is passed on to InfoCacheList.
    infoCache = new InfoCacheList(this.settings);
  }

  /**
   * Drops every entry whose isExpired(maxAge) is true; clearExpired passes only columnCache here.
   */
  private void removeExpired(Hashtable<String, ExpiringEntry> cache, int maxAge)
  {
    Enumeration<String> keys = cache.keys();
    while (keys.hasMoreElements())
    {
      String str = keys.nextElement();
      ExpiringEntry entry = cache.get(str);
      if (entry.isExpired(maxAge))
        cache.remove(str);
    }
  }

  /**
   * Holds the infoCache lock so no other code synchronized on it runs while applyToItems(maxAge)
   * works; applyToItems is only reached when the list itself reports expiry.
   */
  private void evictInfo(InfoCacheList cache, int maxAge)
  {
    synchronized (cache)
    {
      if (cache.isExpired(maxAge))
        cache.applyToItems(maxAge);
    }
  }

  /**
   * Lookup is case-insensitive through upper-casing, so "orders" finds columns stored under
   * "Orders"; a missing or stale entry both give null, and the stale entry stays in place until
   * clearExpired.
   */
  public ColumnInfo2[] getColumns(String tableName, int maxAge)
  {
    ExpiringEntry entry = columnCache.get(tableName.toUpperCase());
    if ((entry != null) && (!entry.isExpired(maxAge)))
    {
      return (ColumnInfo2[])entry.value;
    }
    return null;
  }

  /**
   * Replaces any earlier entry for the same upper-cased name and stamps it with the current time
   * in milliseconds for later age checks.
   */
  public void putColumns(String tableName, ColumnInfo2[] columns)
  {
    ExpiringEntry entry = new ExpiringEntry();
    entry.value = columns;
    entry.timestamp = System.currentTimeMillis();
    columnCache.put(tableName.toUpperCase(), entry);
  }

  /**
   * Same miss rules as getColumns, but stale entries here are never swept.
   */
  public IndexInfo[] getDetails(String tableName, int maxAge)
  {
    ExpiringEntry entry = detailCache.get(tableName.toUpperCase());
    if ((entry != null) && (!entry.isExpired(maxAge)))
    {
      return (IndexInfo[])entry.value;
    }
    return null;
  }

  /**
   * Overwrites any earlier index array for the upper-cased name with a fresh timestamp.
   */
  public void putDetails(String tableName, IndexInfo[] indexes)
  {
    ExpiringEntry entry = new ExpiringEntry();
    entry.value = indexes;
    entry.timestamp = System.currentTimeMillis();
    detailCache.put(tableName.toUpperCase(), entry);
  }

  /**
   * Same miss rules as getColumns: absent or older than maxAge gives null.
   */
  public ProcedureParamInfo[] getKeys(String tableName, int maxAge)
  {
    ExpiringEntry entry = keyCache.get(tableName.toUpperCase());
    if ((entry != null) && (!entry.isExpired(maxAge)))
    {
      return (ProcedureParamInfo[])entry.value;
    }
    return null;
  }

  /**
   * Overwrites any earlier parameter array for the upper-cased name with a fresh timestamp.
   */
  public void putKeys(String tableName, ProcedureParamInfo[] parameters)
  {
    ExpiringEntry entry = new ExpiringEntry();
    entry.value = parameters;
    entry.timestamp = System.currentTimeMillis();
    keyCache.put(tableName.toUpperCase(), entry);
  }

  /**
   * Stores the catalog name list under the infoCache lock so getTableNames, which takes the same
   * lock, sees either the old or the new list.
   */
  public void putTableNames(String[] catalogs)
  {
    synchronized (infoCache)
    {
      infoCache.setNames(catalogs);
    }
  }

  /**
   * A null from InfoCacheList is passed straight through and counts as a miss.
   */
  public String[] getTableNames(int maxAge)
  {
    synchronized (infoCache)
    {
      return infoCache.getNames(maxAge);
    }

  }

  /**
   * With no catalog named, each row is filed under its own catalog and keyed by its getTableName()
   * value, falling back to the session's catalog and schema names, and only registers an entry via
   * putEntry. With a catalog named, the whole array replaces that catalog's values in one
   * replaceValues call. Either way updateMode receives the original catalogName argument, null
   * included, before any node is touched.
   */
  public void putTableInfo(String catalogName, TableInfo[] schemas)
  {
    Object rowCatalogList;
    if (catalogName == null)
    {
      synchronized (infoCache)
      {
        infoCache.updateMode(catalogName);
      }
      for (int i = 0; i < schemas.length; i++)
      {
        TableInfo schema = schemas[i];
        String rowCatalog = schema.getCatalogName();
        if (rowCatalog == null)
          rowCatalog = settings.getCatalogName();
        // Looked up outside the infoCache lock; only creation of a missing catalog list is locked.
        rowCatalogList = infoCache.findItem(rowCatalog);
        String rowSchema;
        if (rowCatalogList == null)
          synchronized (infoCache)
          {
            rowCatalogList = infoCache.addOrReplace(rowCatalog);
          }
        synchronized (rowCatalogList)
        {
          ((KeyedList)rowCatalogList).setState(null);
          // State clearing and entry creation share the catalog list's lock, the same lock
          // getTableInfo holds while reading a named catalog's values.
          rowSchema = schema.getTableName();
          if (rowSchema == null)
            rowSchema = settings.getSchemaName();
          ((KeyedList)rowCatalogList).putEntry(rowSchema);
        }
      }
    }
    else
    {
      synchronized (infoCache)
      {
        infoCache.updateMode(catalogName);
      }
      KeyedList catalogList = infoCache.findItem(catalogName);
      if (catalogList == null)
        synchronized (infoCache)
        {
          catalogList = infoCache.addOrReplace(catalogName);
          // setState(null) runs only for a newly created list; an existing list keeps its state.
          catalogList.setState(null);
        }
      synchronized (catalogList)
      {
        // All of this catalog's table rows are swapped in one call under the list's own lock.
        catalogList.replaceValues(schemas);
      }
    }
  }

  /**
   * Delegates unchanged, so both method names give identical results.
   */
  public TableInfo[] getSchemas(String catalogName, int maxAge)
  {
    return getTableInfo(catalogName, maxAge);
  }

  /**
   * A named catalog yields its values if the list exists and getValues(maxAge) is non-null. With
   * no catalog, rows are only gathered when infoCache mode is 3, and then every listed catalog
   * must supply values or the whole answer is null. An empty collection is also returned as null,
   * so callers never get a zero-length array from this method.
   */
  public TableInfo[] getTableInfo(String catalogName, int maxAge)
  {
    ArrayList schemas = new ArrayList();
    if (catalogName != null)
    {
      KeyedList catalogList = infoCache.findItem(catalogName);
      if (catalogList == null)
        return null;
      synchronized (catalogList)
      {
        List values = catalogList.getValues(maxAge);
        if (values == null)
          return null;
        schemas.addAll(values);
      }
    }
    else
    {
      synchronized (infoCache)
      {
        // Any mode other than 3 leaves the list empty, which the last step turns into null.
        if (infoCache.getMode() == 3)
        {
          String[] catalogNames = infoCache.getNames(maxAge);
          if (catalogNames == null)
            return null;
          for (int j = 0; j < catalogNames.length; j++)
          {
            List values = infoCache.findItem(catalogNames[j]).getValues(maxAge);
            if (values == null)
              return null;
            schemas.addAll(values);
          }
        }
      }
    }
    Object result = schemas.size() == 0 ? null : (TableInfo[])schemas.toArray(new TableInfo[schemas.size()]);
    return (TableInfo[])result;
  }

  /**
   * When either name is null, each row is stored on its own: its catalog comes from the argument
   * or the row, its schema from the argument or the row's getTableName(), and session defaults
   * fill the remaining nulls. For example, catalog "C", schema null and rows giving "S1" and "S2"
   * create or reuse entries C/S1 and C/S2, each receiving a one-element array. With both names
   * given, the whole array goes to one entry.
   */
  public void putColumnDetails(String catalogName, String schemaName, String tableType, TableInfo3[] tables)
  {
    Object rowCatalogList;
    if ((catalogName == null) || (schemaName == null))
    {
      for (int i = 0; i < tables.length; i++)
      {
        TableInfo3 table = tables[i];
        String rowCatalog = catalogName == null ? table.getCatalogName() : catalogName;
        String rowSchema = schemaName == null ? table.getTableName() : schemaName;
        if (rowCatalog == null)
          rowCatalog = settings.getCatalogName();
        if (rowSchema == null)
          rowSchema = settings.getSchemaName();
        // updateMode gets the caller's catalogName, not the resolved rowCatalog, so a null
        // argument reaches it even when a row names its catalog.
        synchronized (infoCache)
        {
          infoCache.updateMode(catalogName);
        }
        rowCatalogList = infoCache.findItem(rowCatalog);
        if (rowCatalogList == null)
          synchronized (infoCache)
          {
            infoCache.updateMode(catalogName);
            rowCatalogList = infoCache.addOrReplace(rowCatalog);
          }
        // Missing schema entries are created under the catalog list's lock; setState receives the
        // caller's schemaName in both branches, so a null argument is passed on for every row.
        ResponseCache schemaCache = ((KeyedList)rowCatalogList).getEntry(rowSchema);
        if (schemaCache == null)
          synchronized (rowCatalogList)
          {
            ((KeyedList)rowCatalogList).setState(schemaName);
            schemaCache = ((KeyedList)rowCatalogList).putEntry(rowSchema);
          }
        else
          synchronized (rowCatalogList)
          {
            ((KeyedList)rowCatalogList).setState(schemaName);
          }
        // setAltColumnMarker precedes putAltColumns for the same tableType, both under the schema
        // cache's lock.
        synchronized (schemaCache)
        {
          schemaCache.setAltColumnMarker(tableType);
          schemaCache.putAltColumns(tableType, new TableInfo3[] { tables[i] });
        }
      }
    }
    else
    {
      // Here setState runs only when the schema entry is new, and nothing is set on an existing
      // catalog list.
      KeyedList catalogList = infoCache.findItem(catalogName);
      if (catalogList == null)
        synchronized (infoCache)
        {
          infoCache.updateMode(catalogName);
          catalogList = infoCache.addOrReplace(catalogName);
        }
      ResponseCache schemaCache = catalogList.getEntry(schemaName);
      if (schemaCache == null)
        synchronized (catalogList)
        {
          catalogList.setState(schemaName);
          schemaCache = catalogList.putEntry(schemaName);
        }
      synchronized (schemaCache)
      {
        schemaCache.setAltColumnMarker(tableType);
        schemaCache.putAltColumns(tableType, tables);
      }
    }
  }

  /**
   * Returns the alternate column lists stored by putColumnDetails, or null unless the whole
   * requested scope is cached and fresh. The flag i starts at 1 and any missing, expired or
   * incomplete node clears it, discarding rows already gathered. With no catalog, infoCache must
   * be in mode 3 and every catalog is visited; with no schema, a catalog must be in state 3 and
   * all its schema entries are scanned, skipping those with no list for tableType. Example:
   * catalogs A and B asked for schema "S", A holding three rows and B lacking S, give null rather
   * than A's three rows.
   */
  public TableInfo3[] getColumnDetails(String catalogName, String schemaName, String tableType, int maxAge)
  {
    int i = 1;
    ArrayList tables = new ArrayList();
    if (catalogName == null)
    {
      synchronized (infoCache)
      {
        if (infoCache.getMode() == 3)
        {
          List catalogLists = infoCache.getItems();
          for (int m = 0; m < catalogLists.size(); m++)
          {
            KeyedList catalogList = (KeyedList)catalogLists.get(m);
            if (catalogList.isExpired(maxAge))
            {
              i = 0;
              break;
            }
            if (schemaName == null)
            {
              if (catalogList.getState() != 3)
              {
                i = 0;
                break;
              }
              List schemaCaches = catalogList.getEntries();
              for (int n = 0; n < schemaCaches.size(); n++)
              {
                ResponseCache schemaCache = (ResponseCache)schemaCaches.get(n);
                if (schemaCache.isExpired(maxAge))
                {
                  i = 0;
                  // This break leaves only the inner loop, but the cleared flag already makes the
                  // final result null.
                  break;
                }
                List schemaTables = schemaCache.getAltColumns(tableType, maxAge);
                if (schemaTables != null)
                {
                  tables.addAll(schemaTables);
                }
              }
              // The size check counts rows from all catalogs visited so far, so it only clears the
              // flag while nothing has been found yet.
              if (tables.size() == 0)
                i = 0;
            }
            else
            {
              ResponseCache schemaCache = catalogList.getEntry(schemaName);
              if ((schemaCache == null) || (schemaCache.isExpired(maxAge)))
              {
                i = 0;
                break;
              }
              List schemaTables = schemaCache.getAltColumns(tableType, maxAge);
              if (schemaTables == null)
              {
                i = 0;
                break;
              }
              tables.addAll(schemaTables);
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
      KeyedList catalogList = infoCache.findItem(catalogName);
      if ((catalogList == null) || (catalogList.isExpired(maxAge)))
      {
        i = 0;
      }
      else
      {
        // The named-catalog path locks the catalog list while reading its schema entries; the
        // unnamed path holds only the infoCache lock.
        synchronized (catalogList)
        {
          if (schemaName == null)
          {
            if (catalogList.getState() == 3)
            {
              List schemaCaches = catalogList.getEntries();
              for (int k = 0; k < schemaCaches.size(); k++)
              {
                ResponseCache schemaCache = (ResponseCache)schemaCaches.get(k);
                if (schemaCache.isExpired(maxAge))
                {
                  i = 0;
                  break;
                }
                List schemaTables = schemaCache.getAltColumns(tableType, maxAge);
                if (schemaTables != null)
                  tables.addAll(schemaTables);
              }
              if (tables.size() == 0)
                i = 0;
            }
            else
            {
              i = 0;
            }
          }
          else
          {
            ResponseCache schemaCache = catalogList.getEntry(schemaName);
            if ((schemaCache == null) || (schemaCache.isExpired(maxAge)))
            {
              i = 0;
            }
            else
            {
              List schemaTables = schemaCache.getAltColumns(tableType, maxAge);
              if (schemaTables == null)
              {
                i = 0;
              }
              else
              {
                tables.addAll(schemaTables);
              }
            }
          }
        }
      }
    }
    Object result = null;

    // A present but empty named-schema list still yields a zero-length array here, unlike the
    // schema-less scans, which turn zero rows into null.
    if (i != 0)
      result = (TableInfo3[])tables.toArray(new TableInfo3[tables.size()]);
    return (TableInfo3[])result;
  }

  /**
   * Stores rows, following putColumnDetails step by step but writing through setColumnMarker and
   * putColumns, the lists that getColumnDetailsRaw reads.
   */
  public void removeColumnDetails(String catalogName, String schemaName, String tableType, TableInfo3[] tables)
  {
    Object rowCatalogList;
    if ((catalogName == null) || (schemaName == null))
    {
      for (int i = 0; i < tables.length; i++)
      {
        TableInfo3 table = tables[i];
        String rowCatalog = catalogName == null ? table.getCatalogName() : catalogName;
        String rowSchema = schemaName == null ? table.getTableName() : schemaName;
        if (rowCatalog == null)
          rowCatalog = settings.getCatalogName();
        if (rowSchema == null)
          rowSchema = settings.getSchemaName();
        synchronized (infoCache)
        {
          // As in putColumnDetails, updateMode sees the caller's catalogName, not the resolved
          // one.
          infoCache.updateMode(catalogName);
        }
        rowCatalogList = infoCache.findItem(rowCatalog);
        if (rowCatalogList == null)
          synchronized (infoCache)
          {
            infoCache.updateMode(catalogName);
            rowCatalogList = infoCache.addOrReplace(rowCatalog);
          }
        ResponseCache schemaCache = ((KeyedList)rowCatalogList).getEntry(rowSchema);
        if (schemaCache == null)
          synchronized (rowCatalogList)
          {
            ((KeyedList)rowCatalogList).setState(schemaName);
            schemaCache = ((KeyedList)rowCatalogList).putEntry(rowSchema);
          }
        else
          synchronized (rowCatalogList)
          {
            ((KeyedList)rowCatalogList).setState(schemaName);
          }
        synchronized (schemaCache)
        {
          // Marker before rows, under the schema cache's lock, for the same tableType.
          schemaCache.setColumnMarker(tableType);
          schemaCache.putColumns(tableType, new TableInfo3[] { tables[i] });
        }
      }
    }
    else
    {
      KeyedList catalogList = infoCache.findItem(catalogName);
      if (catalogList == null)
        synchronized (infoCache)
        {
          infoCache.updateMode(catalogName);
          catalogList = infoCache.addOrReplace(catalogName);
        }
      ResponseCache schemaCache = catalogList.getEntry(schemaName);
      if (schemaCache == null)
        synchronized (catalogList)
        {
          catalogList.setState(schemaName);
          schemaCache = catalogList.putEntry(schemaName);
        }
      synchronized (schemaCache)
      {
        schemaCache.setColumnMarker(tableType);
        schemaCache.putColumns(tableType, tables);
      }
    }
  }

  /**
   * Same all-or-nothing walk as getColumnDetails, but it reads the getColumns lists written by
   * removeColumnDetails instead of the alternate lists.
   */
  public TableInfo3[] getColumnDetailsRaw(String catalogName, String schemaName, String tableType, int maxAge)
  {
    int i = 1;
    ArrayList tables = new ArrayList();
    if (catalogName == null)
    {
      synchronized (infoCache)
      {
        if (infoCache.getMode() == 3)
        {
          List catalogLists = infoCache.getItems();
          for (int m = 0; m < catalogLists.size(); m++)
          {
            KeyedList catalogList = (KeyedList)catalogLists.get(m);
            if (catalogList.isExpired(maxAge))
            {
              i = 0;
              break;
            }
            if (schemaName == null)
            {
              if (catalogList.getState() != 3)
              {
                i = 0;
                break;
              }
              List schemaCaches = catalogList.getEntries();
              for (int n = 0; n < schemaCaches.size(); n++)
              {
                ResponseCache schemaCache = (ResponseCache)schemaCaches.get(n);
                if (schemaCache.isExpired(maxAge))
                {
                  i = 0;
                  break;
                }
                List schemaTables = schemaCache.getColumns(tableType, maxAge);
                if (schemaTables != null)
                {
                  tables.addAll(schemaTables);
                }
              }
              // Cumulative across catalogs, so only an empty result so far clears the flag.
              if (tables.size() == 0)
                i = 0;
            }
            else
            {
              ResponseCache schemaCache = catalogList.getEntry(schemaName);
              if ((schemaCache == null) || (schemaCache.isExpired(maxAge)))
              {
                i = 0;
                break;
              }
              // A named schema without a list for tableType in any one catalog voids the whole
              // result.
              List schemaTables = schemaCache.getColumns(tableType, maxAge);
              if (schemaTables == null)
              {
                i = 0;
                break;
              }
              tables.addAll(schemaTables);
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
      KeyedList catalogList = infoCache.findItem(catalogName);
      if ((catalogList == null) || (catalogList.isExpired(maxAge)))
      {
        i = 0;
      }
      else
      {
        synchronized (catalogList)
        {
          if (schemaName == null)
          {
            if (catalogList.getState() == 3)
            {
              List schemaCaches = catalogList.getEntries();
              for (int k = 0; k < schemaCaches.size(); k++)
              {
                ResponseCache schemaCache = (ResponseCache)schemaCaches.get(k);
                if (schemaCache.isExpired(maxAge))
                {
                  i = 0;
                  break;
                }
                List schemaTables = schemaCache.getColumns(tableType, maxAge);
                if (schemaTables != null)
                  tables.addAll(schemaTables);
              }
              if (tables.size() == 0)
                i = 0;
            }
            else
            {
              i = 0;
            }
          }
          else
          {
            ResponseCache schemaCache = catalogList.getEntry(schemaName);
            if ((schemaCache == null) || (schemaCache.isExpired(maxAge)))
            {
              i = 0;
            }
            else
            {
              List schemaTables = schemaCache.getColumns(tableType, maxAge);
              if (schemaTables == null)
              {
                i = 0;
              }
              else
              {
                tables.addAll(schemaTables);
              }
            }
          }
        }
      }
    }
    // Null when any check failed; otherwise an array, possibly empty only on the named-schema
    // path.
    Object result = null;
    if (i != 0)
      result = (TableInfo3[])tables.toArray(new TableInfo3[tables.size()]);
    return (TableInfo3[])result;
  }

  /**
   * Files ProcedureInfo rows per catalog and schema exactly as putColumnDetails does, using
   * getTableName() as the schema key when schemaName is null, and writing the procedure marker and
   * list for procedureType.
   */
  public void putIndexes(String catalogName, String schemaName, String procedureType, ProcedureInfo[] procedures)
  {
    Object rowCatalogList;
    if ((catalogName == null) || (schemaName == null))
    {
      for (int i = 0; i < procedures.length; i++)
      {
        ProcedureInfo procedure = procedures[i];
        String rowCatalog = catalogName == null ? procedure.getCatalogName() : catalogName;
        String rowSchema = schemaName == null ? procedure.getTableName() : schemaName;
        if (rowCatalog == null)
          rowCatalog = settings.getCatalogName();
        if (rowSchema == null)
          rowSchema = settings.getSchemaName();
        synchronized (infoCache)
        {
          // The caller's catalogName, possibly null, is what updateMode receives for every row.
          infoCache.updateMode(catalogName);
        }
        rowCatalogList = infoCache.findItem(rowCatalog);
        if (rowCatalogList == null)
          synchronized (infoCache)
          {
            infoCache.updateMode(catalogName);
            rowCatalogList = infoCache.addOrReplace(rowCatalog);
          }
        ResponseCache schemaCache = ((KeyedList)rowCatalogList).getEntry(rowSchema);
        if (schemaCache == null)
          synchronized (rowCatalogList)
          {
            ((KeyedList)rowCatalogList).setState(schemaName);
            schemaCache = ((KeyedList)rowCatalogList).putEntry(rowSchema);
          }
        else
          synchronized (rowCatalogList)
          {
            ((KeyedList)rowCatalogList).setState(schemaName);
          }
        synchronized (schemaCache)
        {
          schemaCache.setProcedureMarker(procedureType);
          // One-element arrays keep each row under its own resolved catalog and schema.
          schemaCache.putProcedures(procedureType, new ProcedureInfo[] { procedures[i] });
        }
      }
    }
    else
    {
      KeyedList catalogList = infoCache.findItem(catalogName);
      if (catalogList == null)
        synchronized (infoCache)
        {
          infoCache.updateMode(catalogName);
          catalogList = infoCache.addOrReplace(catalogName);
        }
      ResponseCache schemaCache = catalogList.getEntry(schemaName);
      if (schemaCache == null)
        synchronized (catalogList)
        {
          catalogList.setState(schemaName);
          schemaCache = catalogList.putEntry(schemaName);
        }
      synchronized (schemaCache)
      {
        schemaCache.setProcedureMarker(procedureType);
        schemaCache.putProcedures(procedureType, procedures);
      }
    }
  }

  /**
   * Reads the lists stored by putIndexes with the same rules: null for any missing or expired
   * node, for a mode other than 3 when no catalog is named, for a catalog not in state 3 when no
   * schema is named, and for a schema-less scan that finds nothing.
   */
  public ProcedureInfo[] getIndexes(String catalogName, String schemaName, String procedureType, int maxAge)
  {
    int i = 1;
    ArrayList procedures = new ArrayList();
    if (catalogName == null)
    {
      synchronized (infoCache)
      {
        if (infoCache.getMode() == 3)
        {
          List catalogLists = infoCache.getItems();
          for (int m = 0; m < catalogLists.size(); m++)
          {
            KeyedList catalogList = (KeyedList)catalogLists.get(m);
            if (catalogList.isExpired(maxAge))
            {
              i = 0;
              break;
            }
            if (schemaName == null)
            {
              if (catalogList.getState() != 3)
              {
                i = 0;
                break;
              }
              List schemaCaches = catalogList.getEntries();
              for (int n = 0; n < schemaCaches.size(); n++)
              {
                ResponseCache schemaCache = (ResponseCache)schemaCaches.get(n);
                if (schemaCache.isExpired(maxAge))
                {
                  i = 0;
                  break;
                }
                List schemaProcedures = schemaCache.getProcedures(procedureType, maxAge);
                if (schemaProcedures != null)
                {
                  procedures.addAll(schemaProcedures);
                }
              }
              // Cumulative across catalogs, as in the column lookups.
              if (procedures.size() == 0)
                i = 0;
            }
            else
            {
              ResponseCache schemaCache = catalogList.getEntry(schemaName);
              if ((schemaCache == null) || (schemaCache.isExpired(maxAge)))
              {
                i = 0;
                break;
              }
              List schemaProcedures = schemaCache.getProcedures(procedureType, maxAge);
              if (schemaProcedures == null)
              {
                i = 0;
                break;
              }
              procedures.addAll(schemaProcedures);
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
      KeyedList catalogList = infoCache.findItem(catalogName);
      if ((catalogList == null) || (catalogList.isExpired(maxAge)))
      {
        i = 0;
      }
      else
      {
        synchronized (catalogList)
        {
          if (schemaName == null)
          {
            if (catalogList.getState() == 3)
            {
              List schemaCaches = catalogList.getEntries();
              for (int k = 0; k < schemaCaches.size(); k++)
              {
                ResponseCache schemaCache = (ResponseCache)schemaCaches.get(k);
                if (schemaCache.isExpired(maxAge))
                {
                  i = 0;
                  break;
                }
                List schemaProcedures = schemaCache.getProcedures(procedureType, maxAge);
                if (schemaProcedures != null)
                  procedures.addAll(schemaProcedures);
              }
              if (procedures.size() == 0)
                i = 0;
            }
            else
            {
              i = 0;
            }
          }
          else
          {
            ResponseCache schemaCache = catalogList.getEntry(schemaName);
            if ((schemaCache == null) || (schemaCache.isExpired(maxAge)))
            {
              i = 0;
            }
            else
            {
              List schemaProcedures = schemaCache.getProcedures(procedureType, maxAge);
              if (schemaProcedures == null)
              {
                i = 0;
              }
              else
              {
                procedures.addAll(schemaProcedures);
              }
            }
          }
        }
      }
    }
    // A named schema with an empty procedure list still returns a zero-length array.
    Object result = null;
    if (i != 0)
      result = (ProcedureInfo[])procedures.toArray(new ProcedureInfo[procedures.size()]);
    return (ProcedureInfo[])result;
  }

  /**
   * Sweeps only columnCache and infoCache; keyCache and detailCache keep stale entries, which
   * their getters ignore.
   */
  public void clearExpired(int maxAge)
  {
    removeExpired(columnCache, maxAge);
    evictInfo(infoCache, maxAge);
  }

  /**
   * Builds a diagnostic summary: a count plus each columnCache key with its column count and
   * stored time formatted through Context3, then three infoCache counters under the labels Table,
   * View and Schema.
   */
  public String describe()
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append("\n").append("Table Columns accumulated: " + columnCache.size() + ", Details: ");
    Enumeration<String> keys = columnCache.keys();
    while (keys.hasMoreElements())
    {
      String str = keys.nextElement();
      ExpiringEntry entry = columnCache.get(str);
      // The cast holds because putColumns is the only writer of columnCache and always stores a
      // ColumnInfo2[].
      int i = ((ColumnInfo2[])entry.value).length;
      buffer.append(" " + str + "(Columns:" + i + ", Time:" + new Context3(entry.timestamp) + ")");
    }

    buffer.append("\nTable Info accumulated: " + infoCache.countValues() + " Items");

    buffer.append("\nView Info accumulated: " + infoCache.countKeys() + " Items").append("\n");

    buffer.append("\nSchema Info accumulated: " + infoCache.countNodes() + " Items").append("\n");

    return buffer.toString();
  }
}
