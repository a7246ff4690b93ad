/*
 * Caches database metadata in two ways. Three Hashtables keyed by upper-cased table name hold
 * arrays wrapped in time-stamped ExpiringEntry objects. A GroupList (infoStore) holds table names,
 * per-group items and per-table MetadataCache objects, which keep three kinds of row lists by
 * category. Put and store methods create any missing group or table entry on demand. Get methods
 * return null rather than partial data when a needed entry is absent or older than expiryTime, so
 * callers can treat null as a miss. Each mutation locks infoStore, a GroupInfo or a MetadataCache.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

class MetadataCache2 {

  /**
   * Passed to the GroupList. It also supplies the host and user names that stand in for a missing
   * group key or table key.
   */
  private RemoteFileService source;

  // This is a cache of column metadata for main tables
  private Hashtable<String, ExpiringEntry> columnCache = new Hashtable<>();
  // This is a cache of constraint metadata
  private Hashtable<String, ExpiringEntry> constraintCache = new Hashtable<>();
  // This is a cache of detail metadata for tables
  private Hashtable<String, ExpiringEntry> detailCache = new Hashtable<>();

  // Primary storage for all information not kept in the hashtables above.
  private GroupList infoStore = null;

  /**
   * Each instance owns its own GroupList, so separate caches never share grouped state.
   */
  public MetadataCache2(RemoteFileService source) {
    this.source = source;

    infoStore = new GroupList(this.source);

  }

  /**
   * Walks the key enumeration and removes each entry for which isOlderThan(expiryTime) is true.
   * Each Hashtable call is synchronized on its own; no lock covers the whole walk.
   */
  private void removeExpired(Hashtable<String, ExpiringEntry> cache, int expiryTime) {
    for (Enumeration<String> e = cache.keys(); e.hasMoreElements(); ) {
      String key = e.nextElement();
      ExpiringEntry entry = cache.get(key);
      if (entry.isOlderThan(expiryTime)) cache.remove(key);

    }
  }

  /**
   * The position is changed only while holding the list's own lock, and only when the list reports
   * itself expired for this expiryTime.
   */
  private void removeExpired(GroupList cache, int expiryTime) {
    synchronized (cache) {
      if (cache.isExpired(expiryTime)) {
        cache.setPosition(expiryTime);
      }
    }
  }

  /**
   * The lookup key is upper-cased, so "Orders" and "ORDERS" share one entry. A missing entry or an
   * entry older than expiryTime yields null. A null tableName throws NullPointerException.
   */
  public Column[] getColumns(String tableName, int expiryTime) {
    Column[] result = null;
    ExpiringEntry ee = columnCache.get(tableName.toUpperCase());
    if ((ee != null) && (!ee.isOlderThan(expiryTime))) {
      result = (Column[]) ee.value;

    }
    return result;
  }

  /**
   * Stamps the entry with the current time and replaces any entry under the same upper-cased name.
   * The array itself is kept, not a copy.
   */
  public void putColumns(String tableName, Column[] columns) {
    ExpiringEntry entry = new ExpiringEntry();
    entry.value = columns;
    entry.timestampMillis = System.currentTimeMillis();
    columnCache.put(tableName.toUpperCase(), entry);
  }


  /**
   * Same lookup rules as getColumns, but against the detail cache.
   */
  public ForeignKeyInfo[] getDetails(String tableName, int expiryTime) {
    ForeignKeyInfo[] result = null;
    ExpiringEntry ee = detailCache.get(tableName.toUpperCase());
    if ((ee != null) && (!ee.isOlderThan(expiryTime))) {
      result = (ForeignKeyInfo[]) ee.value;

    }
    return result;
  }

  /**
   * Replaces any earlier details for the upper-cased name and restarts their age from now.
   */
  public void putDetails(String tableName, ForeignKeyInfo[] details) {
    ExpiringEntry entry = new ExpiringEntry();
    entry.value = details;
    entry.timestampMillis = System.currentTimeMillis();
    detailCache.put(tableName.toUpperCase(), entry);
  }


  /**
   * Same lookup rules as getColumns, but against the constraint cache.
   */
  public ProcedureColumnInfo[] getConstraints(String tableName, int expiryTime) {
    ProcedureColumnInfo[] result = null;
    ExpiringEntry ee = constraintCache.get(tableName.toUpperCase());
    if ((ee != null) && (!ee.isOlderThan(expiryTime))) {
      result = (ProcedureColumnInfo[]) ee.value;

    }
    return result;
  }

  /**
   * Replaces any earlier constraints for the upper-cased name and restarts their age from now.
   */
  public void putConstraints(String tableName, ProcedureColumnInfo[] constraints) {
    ExpiringEntry entry = new ExpiringEntry();
    entry.value = constraints;
    entry.timestampMillis = System.currentTimeMillis();
    constraintCache.put(tableName.toUpperCase(), entry);
  }


  /**
   * Names are handed to infoStore while holding its lock, the same lock readers use in
   * getTableNames.
   */
  public void storeTableNames(String[] tables) {
    synchronized (infoStore) {
      infoStore.setNames(tables);
    }
  }


  /**
   * Whatever getNamesAt returns for this expiryTime is passed through, including null.
   */
  public String[] getTableNames(int expiryTime) {
    String[] result;
    synchronized (infoStore) {
      result = infoStore.getNamesAt(expiryTime);
    }
    return result;
  }


  /**
   * Takes one of two paths. With no schema, each item gets its own group, keyed by the item's name
   * or else the source host. A table named by the item's value, or else the source user, is
   * created in that group. With a schema, all items go into that one group through setItems. A
   * null items array throws NullPointerException in the first path.
   */
  public void storeItems(String schema, ParameterSet[] items) {
    if (schema == null) {
      synchronized (infoStore) {
        infoStore.setMode(schema);
      }
      for (int i = 0; i < items.length; i++) {
        ParameterSet ni = items[i];
        String key = ni.getName();
        if (key == null) key = source.getHost();
        // The lookup runs without the store lock. Only creation on a miss is locked.
        GroupInfo schemaEntry = infoStore.find(key);
        if (schemaEntry == null) {
          synchronized (infoStore) {
            schemaEntry = infoStore.addOrReplace(key);
          }
        }
        synchronized (schemaEntry) {
          schemaEntry.addTable(null);
          String itemName = ni.getValue();
          if (itemName == null)
            itemName = source.getUser();
          schemaEntry.createTable(itemName);
        }

      }
      return;
    }
    synchronized (infoStore) {
      infoStore.setMode(schema);
    }
    GroupInfo schemaEntry = infoStore.find(schema);
    if (schemaEntry == null) {
      synchronized (infoStore) {
        schemaEntry = infoStore.addOrReplace(schema);
        schemaEntry.addTable(null);
      }
    }
    synchronized (schemaEntry) {
      schemaEntry.setItems(items);
    }
  }


  /**
   * Returns null for a miss. That covers any group whose items are expired or absent and a missing
   * group name list. An empty result is also returned as null, so null means either. With no
   * schema, items are gathered only when the store's state equals 3; otherwise nothing is
   * collected and the result is null.
   */
  public ParameterSet[] getItems(String schema, int expiryTime) {
    ParameterSet result[] = null;
    ArrayList<ParameterSet> list = new ArrayList<ParameterSet>();

    if (schema == null) {
      synchronized (infoStore) {
        if (infoStore.getState() == 3) {
          String names[] = infoStore.getNamesAt(expiryTime);
          if (names == null) return null;
          for (int i = 0; i < names.length; i++) {
            // A single expired group makes the whole answer null, because partial lists are never
            // returned.
            List items = infoStore.find(names[i]).getItems(expiryTime);
            if (items == null) return null;
            list.addAll(items);
          }
        }
      }
    } else {
      GroupInfo schemaEntry = infoStore.find(schema);
      if (schemaEntry == null) return null;
      synchronized (schemaEntry) {
        List items = schemaEntry.getItems(expiryTime);
        if (items == null) return null;
        list.addAll(items);
      }
    }


    if (list.size() == 0) return null;

    result = list.toArray(new ParameterSet[list.size()]);
    return result;
  }



  /**
   * Stores rows under category in per-table MetadataCache objects. With both schema and table
   * given, all rows go to one table at once. Otherwise each row is placed on its own. The group
   * comes from schema, else the row's catalog name, else the source host. The table comes from
   * table, else the row's schema name, else the source user. For example, schema null, table null
   * and a row with catalog "C1" and no schema name go to group "C1", table source.getUser().
   */
  public void putEntries(String schema, String table, String category, RowSet columns[]) {
    // columns for tables with same schema
    if ((schema != null) && (table != null)) {
      GroupInfo schemaEntry = infoStore.find(schema);
      if (schemaEntry == null) {
        synchronized (infoStore) {
          infoStore.setMode(schema);
          schemaEntry = infoStore.addOrReplace(schema);
        }
      }
      MetadataCache mdc = schemaEntry.getTable(table);
      if (mdc == null) {
        synchronized (schemaEntry) {
          schemaEntry.addTable(table);
          mdc = schemaEntry.createTable(table);
        }
      }


      synchronized (mdc) {
        mdc.setColumnState(category);
        mdc.storeColumns(category, columns);
      }
      return;
    }


    // A null columns array throws NullPointerException on this path.
    for (int i = 0; i < columns.length; i++) {
      String s = schema;
      String t = table;
      if (s == null) {
        s = columns[i].getCatalogName();
      }
      if (t == null) {
        t = columns[i].getSchemaName();
      }
      if (s == null) s = source.getHost();
      if (t == null) t = source.getUser();
      synchronized (infoStore) {
        // setMode and addTable receive the original schema and table arguments, which may be null
        // here. find, getTable and createTable use the resolved s and t.
        infoStore.setMode(schema);
      }
      GroupInfo schemaEntry = infoStore.find(s);
      if (schemaEntry == null) {
        synchronized (infoStore) {
          infoStore.setMode(schema);
          schemaEntry = infoStore.addOrReplace(s);
        }
      }
      MetadataCache mdc = schemaEntry.getTable(t);
      if (mdc == null) {
        synchronized (schemaEntry) {
          schemaEntry.addTable(table);
          mdc = schemaEntry.createTable(t);
        }
      } else {
        synchronized (schemaEntry) {
          schemaEntry.addTable(table);
        }
      }
      synchronized (mdc) {
        mdc.setColumnState(category);

        // Each row is stored alone, since rows in one call may resolve to different groups and
        // tables.
        mdc.storeColumns(category, new RowSet[] {columns[i]});
      }

    }
  }


  /**
   * Gathers rows stored by putEntries. Null is returned if any group or table visited is expired.
   * Null is also returned if a named table is absent or has no list for category. When all tables
   * of a group are read, the group must have state 3, tables without a list are skipped, and an
   * empty total gives null. With no schema the whole store must have state 3.
   */
  public RowSet[] getEntries(String schema, String table, String category, int expiryTime) {
    boolean ok = true;
    ArrayList<RowSet> list = new ArrayList<RowSet>();

    if (schema == null) {
      synchronized (infoStore) {
        if (infoStore.getState() == 3) {
          List schemaEntries = infoStore.getGroups();
          for (int i = 0; i < schemaEntries.size(); i++) {
            GroupInfo schemaEntry = (GroupInfo) schemaEntries.get(i);

            if (schemaEntry.isExpired(expiryTime)) {
              ok = false;
              break;
            }
            if (table == null) {
              if (schemaEntry.getState() != 3) {
                ok = false;
                break;
              }
              List caches = schemaEntry.getTables();
              for (int j = 0; j < caches.size(); j++) {
                MetadataCache mdc = (MetadataCache) caches.get(j);
                // This break leaves only the inner loop. ok is already false, so the final result
                // is null either way.
                if (mdc.isExpired(expiryTime)) {
                  ok = false;
                  break;
                }
                List cols = mdc.getColumns(category, expiryTime);
                if (cols != null) {
                  list.addAll(cols);
                }
              }
              // The check is on the running total across groups. An earlier group's rows can
              // therefore let a later empty group pass.
              if (list.size() == 0) ok = false;
            } else {
              MetadataCache mdc = schemaEntry.getTable(table);
              if ((mdc == null) || mdc.isExpired(expiryTime)) {
                ok = false;
                break;
              }
              List cols = mdc.getColumns(category, expiryTime);
              if (cols == null) {
                ok = false;
                break;
              }
              list.addAll(cols);
            }
          }
        } else {
          ok = false;
        }
      }
    } else {

      // The lookup runs without the store lock; only the group itself is locked while it is read.
      GroupInfo schemaEntry = infoStore.find(schema);
      if ((schemaEntry == null) || (schemaEntry.isExpired(expiryTime))) {
        ok = false;
      } else {
        synchronized (schemaEntry) {
          if (table == null) {
             if (schemaEntry.getState() == 3) {
              List caches = schemaEntry.getTables();
              for (int j = 0; j < caches.size(); j++) {
                MetadataCache mdc = (MetadataCache) caches.get(j);
                if (mdc.isExpired(expiryTime)) {
                  ok = false;
                  break;
                }
                List cols = mdc.getColumns(category, expiryTime);
                if (cols != null) {
                  list.addAll(cols);
                }
              }
              if (list.size() == 0) ok = false;
            } else {
              ok = false;
            }
          } else {
            MetadataCache mdc = schemaEntry.getTable(table);
            if ((mdc == null) || mdc.isExpired(expiryTime)) {
              ok = false;
            } else {
              List cols = mdc.getColumns(category, expiryTime);
              if (cols == null) {
                ok = false;
              } else {
                list.addAll(cols);
              }
            }
          }
        }
      }
    }
    // An array may still be empty. This happens, for example, when the store has state 3 but holds
    // no groups, or when a named table's list is empty.
    if (!ok) return null;
    RowSet result[] = list.toArray(new RowSet[list.size()]);

    return result;
  }

  /**
   * Mirrors putEntries step for step, with the same name fallbacks. Rows are stored through
   * setTableState and storeTables instead, and getPendingEntries reads them back.
   */
  public void deleteEntries(String schema, String table, String category, RowSet columns[]) {
    // columns for tables with same schema
    if ((schema != null) && (table != null)) {
      GroupInfo schemaEntry = infoStore.find(schema);
      if (schemaEntry == null) {
        synchronized (infoStore) {
          infoStore.setMode(schema);
          schemaEntry = infoStore.addOrReplace(schema);
        }
      }
      MetadataCache mdc = schemaEntry.getTable(table);
      if (mdc == null) {
        synchronized (schemaEntry) {
          schemaEntry.addTable(table);
          mdc = schemaEntry.createTable(table);
        }
      }


      synchronized (mdc) {
        mdc.setTableState(category);
        mdc.storeTables(category, columns);
      }
      return;
    }


    // Each row is resolved to its own group and table, as in putEntries.
    for (int i = 0; i < columns.length; i++) {
      String s = schema;
      String t = table;
      if (s == null) {
        s = columns[i].getCatalogName();
      }
      if (t == null) {
        t = columns[i].getSchemaName();
      }
      if (s == null) s = source.getHost();
      if (t == null) t = source.getUser();
      synchronized (infoStore) {
        infoStore.setMode(schema);
      }
      GroupInfo schemaEntry = infoStore.find(s);
      if (schemaEntry == null) {
        synchronized (infoStore) {
          infoStore.setMode(schema);
          schemaEntry = infoStore.addOrReplace(s);
        }
      }
      MetadataCache mdc = schemaEntry.getTable(t);
      if (mdc == null) {
        synchronized (schemaEntry) {
          schemaEntry.addTable(table);
          mdc = schemaEntry.createTable(t);
        }
      } else {
        synchronized (schemaEntry) {
          schemaEntry.addTable(table);
        }
      }
      synchronized (mdc) {
        mdc.setTableState(category);

        mdc.storeTables(category, new RowSet[] {columns[i]});
      }

    }
  }

  /**
   * Same null and expiry rules as getEntries, but reads the lists filled by deleteEntries through
   * getTables.
   */
  public RowSet[] getPendingEntries(String schema, String table, String category, int expiryTime) {
    boolean ok = true;
    ArrayList<RowSet> list = new ArrayList<RowSet>();

    if (schema == null) {
      synchronized (infoStore) {
        if (infoStore.getState() == 3) {
          List schemaEntries = infoStore.getGroups();
          for (int i = 0; i < schemaEntries.size(); i++) {
            GroupInfo schemaEntry = (GroupInfo) schemaEntries.get(i);

            if (schemaEntry.isExpired(expiryTime)) {
              ok = false;
              break;
            }
            if (table == null) {
              if (schemaEntry.getState() != 3) {
                ok = false;
                break;
              }
              List caches = schemaEntry.getTables();
              for (int j = 0; j < caches.size(); j++) {
                MetadataCache mdc = (MetadataCache) caches.get(j);
                if (mdc.isExpired(expiryTime)) {
                  ok = false;
                  break;
                }
                // Tables without a list for this category are skipped. Only an empty total fails
                // the group.
                List cols = mdc.getTables(category, expiryTime);
                if (cols != null) {
                  list.addAll(cols);
                }
              }
              if (list.size() == 0) ok = false;
            } else {
              MetadataCache mdc = schemaEntry.getTable(table);
              if ((mdc == null) || mdc.isExpired(expiryTime)) {
                ok = false;
                break;
              }
              List cols = mdc.getTables(category, expiryTime);
              if (cols == null) {
                ok = false;
                break;
              }
              list.addAll(cols);
            }
          }
        } else {
          ok = false;
        }
      }
    } else {

      GroupInfo schemaEntry = infoStore.find(schema);
      if ((schemaEntry == null) || (schemaEntry.isExpired(expiryTime))) {
        ok = false;
      } else {
        synchronized (schemaEntry) {
          if (table == null) {
             if (schemaEntry.getState() == 3) {
              List caches = schemaEntry.getTables();
              for (int j = 0; j < caches.size(); j++) {
                MetadataCache mdc = (MetadataCache) caches.get(j);
                if (mdc.isExpired(expiryTime)) {
                  ok = false;
                  break;
                }
                List cols = mdc.getTables(category, expiryTime);
                if (cols != null) {
                  list.addAll(cols);
                }
              }
              if (list.size() == 0) ok = false;
            } else {
              ok = false;
            }
          } else {
            MetadataCache mdc = schemaEntry.getTable(table);
            if ((mdc == null) || mdc.isExpired(expiryTime)) {
              ok = false;
            } else {
              List cols = mdc.getTables(category, expiryTime);
              if (cols == null) {
                ok = false;
              } else {
                list.addAll(cols);
              }
            }
          }
        }
      }
    }
    // Null means a miss. Callers cannot tell which expired or absent entry caused it.
    if (!ok) return null;
    RowSet result[] = list.toArray(new RowSet[list.size()]);

    return result;
  }

  /**
   * Mirrors putEntries, with the same group and table fallbacks. IndexInfo rows are stored through
   * setProcedureState and storeProcedures, and getLinks reads them back.
   */
  public void putLinks(String schema, String table, String category, IndexInfo columns[]) {
    // entries for a known schema and table
    if ((schema != null) && (table != null)) {
      GroupInfo schemaEntry = infoStore.find(schema);
      if (schemaEntry == null) {
        synchronized (infoStore) {
          infoStore.setMode(schema);
          schemaEntry = infoStore.addOrReplace(schema);
        }
      }
      MetadataCache mdc = schemaEntry.getTable(table);
      if (mdc == null) {
        synchronized (schemaEntry) {
          schemaEntry.addTable(table);
          mdc = schemaEntry.createTable(table);
        }
      }


      synchronized (mdc) {
        mdc.setProcedureState(category);
        mdc.storeProcedures(category, columns);
      }
      return;
    }


    // Each row is resolved and stored on its own, as in putEntries.
    for (int i = 0; i < columns.length; i++) {
      String s = schema;
      String t = table;
      if (s == null) {
        s = columns[i].getCatalogName();
      }
      if (t == null) {
        t = columns[i].getSchemaName();
      }
      if (s == null) s = source.getHost();
      if (t == null) t = source.getUser();
      synchronized (infoStore) {
        infoStore.setMode(schema);
      }
      GroupInfo schemaEntry = infoStore.find(s);
      if (schemaEntry == null) {
        synchronized (infoStore) {
          infoStore.setMode(schema);
          schemaEntry = infoStore.addOrReplace(s);
        }
      }
      MetadataCache mdc = schemaEntry.getTable(t);
      if (mdc == null) {
        synchronized (schemaEntry) {
          schemaEntry.addTable(table);
          mdc = schemaEntry.createTable(t);
        }
      } else {
        synchronized (schemaEntry) {
          schemaEntry.addTable(table);
        }
      }
      synchronized (mdc) {
        mdc.setProcedureState(category);

        mdc.storeProcedures(category, new IndexInfo[] {columns[i]});
      }

    }
  }


  /**
   * Same null and expiry rules as getEntries, but reads the lists stored by putLinks through
   * getProcedures.
   */
  public IndexInfo[] getLinks(String schema, String table, String category, int expiryTime) {
    boolean ok = true;
    ArrayList<IndexInfo> list = new ArrayList<IndexInfo>();

    if (schema == null) {
      synchronized (infoStore) {
        if (infoStore.getState() == 3) {
          List schemaEntries = infoStore.getGroups();
          for (int i = 0; i < schemaEntries.size(); i++) {
            GroupInfo schemaEntry = (GroupInfo) schemaEntries.get(i);

            if (schemaEntry.isExpired(expiryTime)) {
              ok = false;
              break;
            }
            if (table == null) {
              if (schemaEntry.getState() != 3) {
                ok = false;
                break;
              }
              List caches = schemaEntry.getTables();
              for (int j = 0; j < caches.size(); j++) {
                MetadataCache mdc = (MetadataCache) caches.get(j);
                if (mdc.isExpired(expiryTime)) {
                  ok = false;
                  break;
                }
                List cols = mdc.getProcedures(category, expiryTime);


                if (cols != null) {
                  list.addAll(cols);
                }
              }
              if (list.size() == 0) ok = false;
            } else {
              MetadataCache mdc = schemaEntry.getTable(table);
              if ((mdc == null) || mdc.isExpired(expiryTime)) {
                ok = false;
                break;
              }

              List cols = mdc.getProcedures(category, expiryTime);
              if (cols == null) {
                ok = false;
                break;
              }
              list.addAll(cols);
            }
          }
        } else {
          ok = false;
        }
      }
    } else {

      GroupInfo schemaEntry = infoStore.find(schema);
      if ((schemaEntry == null) || (schemaEntry.isExpired(expiryTime))) {
        ok = false;
      } else {
        synchronized (schemaEntry) {
          if (table == null) {
             if (schemaEntry.getState() == 3) {
              List caches = schemaEntry.getTables();
              for (int j = 0; j < caches.size(); j++) {
                MetadataCache mdc = (MetadataCache) caches.get(j);
                if (mdc.isExpired(expiryTime)) {
                  ok = false;
                  break;
                }

                List cols = mdc.getProcedures(category, expiryTime);
                if (cols != null) {
                  list.addAll(cols);
                }
              }
              if (list.size() == 0) ok = false;
            } else {
              ok = false;
            }
          } else {
            MetadataCache mdc = schemaEntry.getTable(table);
            if ((mdc == null) || mdc.isExpired(expiryTime)) {
              ok = false;
            } else {

              List cols = mdc.getProcedures(category, expiryTime);
              if (cols == null) {
                ok = false;
              } else {
                list.addAll(cols);
              }
            }
          }
        }
      }
    }
    // Null means a miss. An empty array can come back when the store has state 3 but holds no
    // groups.
    if (!ok) return null;
    IndexInfo result[] = list.toArray(new IndexInfo[list.size()]);

    return result;
  }






  /**
   * Only the column cache and infoStore are pruned. Detail and constraint entries remain until
   * overwritten, though their getters already treat old entries as misses.
   */
  public void evictExpired(int expiryTime) {
    removeExpired(columnCache, expiryTime);
    removeExpired(infoStore, expiryTime);
  }

  /**
   * Builds a text report. Each column-cache key is listed with its array length and storage time,
   * then the value, key and group counts of infoStore.
   */
  public String describe() {
    StringBuffer result = new StringBuffer();

    result.append("\n");

    result.append("Table Columns accumulated: " + columnCache.size() + ", Details: ");
    for (Enumeration<String> e = columnCache.keys(); e.hasMoreElements(); ) {
      String s = e.nextElement();
      ExpiringEntry ee = columnCache.get(s);
      // entries hold the Column[] stored by putColumns
      int n = ((Column[]) ee.value).length;
      // The millisecond timestamp is wrapped in DateValue2 for display.
      result.append(" " + s + "(Columns:" + n + ", Time:" + new DateValue2(ee.timestampMillis) + ")");
    }

    result.append("\nTable Info accumulated: " + infoStore.countValues() + " Items");
    result.append("\nView Info accumulated: " + infoStore.countKeys() + " Items").append("\n");

    result.append("\nSchema Info accumulated: " + infoStore.countGroups() + " Items").append("\n");

    return result.toString();
  }
}
