/*
 * Caches catalog lookups in three independent kinds, tables, alt tables and procedures, each with
 * a name map keyed upper-cased, a set of names known to be absent, a status and the time of its
 * last put. A caller stores a fetched batch with a put method, records through the matching marker
 * method whether the listing was complete, and later asks a get method, which answers from the
 * cache or returns null when it cannot. expire drops kinds older than a ttl. Column methods are
 * aliases that share the table state.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

class ResponseCache extends NamedNode2
{
    private TableInfo config4;
    private RedisSession config;
    // The upper-cased schema name the owning list matches entries by.
    String label;
    /**
     * Per-kind fill status: 1 after construction or expiry, then 2 or 3 from the marker methods.
     * Only 3 lets a get with a null marker list every entry, and makes an uncached name count as
     * absent.
     */
    private int primaryStatus;
    private int secondaryStatus;
    private int tertiaryStatus;
    /**
     * Epoch-millisecond time of each kind's last put, compared with the ttl by the gets and by
     * expire.
     */
    private long tableUpdatedAt = 0L;
    private long altTableUpdatedAt = 0L;
    private long procedureUpdatedAt = 0L;
    /**
     * Names confirmed absent, keyed upper-cased with the caller's spelling as value; a later put
     * containing that name removes it, so a name is never in both maps.
     */
    private Hashtable<String,String> tableMissing;
    private Hashtable<String,String> altTableMissing;
    private Hashtable<String,String> procedureMissing;
    public Hashtable<String,TableInfo3> tablesByName;
    public Hashtable<String,TableInfo3> altTablesByName;
    public Hashtable<String,ProcedureInfo> proceduresByName;
    // The same tables under the names the cache lists count them by.
    public Hashtable<String,TableInfo3> vodByName;
    /**
     * Alias of altTablesByName, set in the constructor.
     */
    public Hashtable<String,TableInfo3> altVodByName;

    public ResponseCache(TableInfo config4, RedisSession connection)
    {
        super(connection);
        this.config4 = config4;
        this.config = connection;
        // If the table info has no name, the label comes from the connection's schema name.
        if (config4.getName() == null)
            label = config.getSchemaName().toUpperCase();
        else
            label = config4.getName().toUpperCase();
        // All three kinds start at status 1 and timestamp 0.
        primaryStatus = 1;
        secondaryStatus = 1;
        tertiaryStatus = 1;
        tablesByName = new Hashtable<>();
        altTablesByName = new Hashtable<>();
        proceduresByName = new Hashtable<>();
        // Aliases, not copies: any change through tablesByName shows through vodByName and the
        // other way round.
        vodByName = tablesByName;
        altVodByName = altTablesByName;
        tableMissing = new Hashtable<>();
        altTableMissing = new Hashtable<>();
        procedureMissing = new Hashtable<>();
    }

    /**
     * Checks each kind on its own. An expired kind returns to status 1 and loses its entries and
     * absent names, but keeps its timestamp, so against the same ttl it stays expired until its
     * next put.
     */
    public void expire(int seconds)
    {
        if (isExpired(tableUpdatedAt,seconds))
        {
            primaryStatus = 1;
            tablesByName.clear();
            tableMissing.clear();
            primaryStatus = 1;
        }
        if (isExpired(altTableUpdatedAt,seconds))
        {
            secondaryStatus = 1;
            altTablesByName.clear();
            altTableMissing.clear();
            secondaryStatus = 1;
        }
        if (isExpired(procedureUpdatedAt,seconds))
        {
            tertiaryStatus = 1;
            proceduresByName.clear();
            procedureMissing.clear();
            tertiaryStatus = 1;
        }
    }

    public void update(int seconds) { expire(seconds); }

    public TableInfo getConfig()
    {
        return config4;
    }

    public TableInfo getTableInfo() { return getConfig(); }

    /**
     * A null lastKey marks the listing complete (3), anything else partial (2). Example:
     * putTables(null, batch) then setTableMarker(null) lets getTables(null, 60) return the whole
     * batch for the next 60 seconds.
     */
    public void setTableMarker(String lastKey)
    {
        primaryStatus = (lastKey == null) ? 3 : 2;
    }

    /**
     * Column markers, puts and gets all use the table maps, status and timestamp; no separate
     * column state exists.
     */
    public void setColumnMarker(String lastKey) { setTableMarker(lastKey); }

    /**
     * Stamps the time first, so even an empty batch renews the kind's age. Each entry replaces any
     * cached one of the same upper-cased name and leaves the absent set. A non-null marker missing
     * from the map afterwards is recorded as absent: putTables("orders", empty array) with no
     * ORDERS cached makes getTables("Orders", ttl) return an empty list.
     */
    public void putTables(String marker, TableInfo3[] tables)
    {
        tableUpdatedAt = System.currentTimeMillis();
        TableInfo3 table = null;
        String key = null;
        for (int index = 0; index < tables.length; ++index)
        {
            table = tables[index];
            key = table.getName().toUpperCase();
            tableMissing.remove(key);
            if (tablesByName.containsKey(key))
            {
                tablesByName.remove(key);
                tablesByName.put(key,table);
            }
            else
                tablesByName.put(key,table);
        }
        if (marker != null)
        {
            if (!tablesByName.containsKey(marker.toUpperCase()))
                tableMissing.put(marker.toUpperCase(),marker);
            else
                tableMissing.remove(marker.toUpperCase());
        }
    }

    public void putColumns(String marker, TableInfo3[] tables) { putTables(marker, tables); }

    /**
     * Returns null when the cache holds no answer: the kind is expired, a full listing is asked
     * without status 3, or an uncached name is asked while status is not 3. An empty list means
     * the name is known absent, a one-element list holds the cached entry, and a full listing
     * comes in Hashtable key order, not put order.
     */
    public List<TableInfo3> getTables(String marker, int seconds)
    {
        if (isExpired(tableUpdatedAt,seconds))
            return null;
        if (marker == null)
        {
            if (primaryStatus != 3)
                return null;
            Enumeration keys = tablesByName.keys();
            String key = null;
            List<TableInfo3> tableList = new ArrayList<>();
            while (keys.hasMoreElements())
            {
                key = (String) keys.nextElement();
                tableList.add(tablesByName.get(key));
            }
            return tableList;
        }
        else
        {
            String key = marker.toUpperCase();
            if (tableMissing.containsKey(key))
                return new ArrayList<>();
            else if (tablesByName.containsKey(key))
            {
                List<TableInfo3> single = new ArrayList<>();
                single.add(tablesByName.get(key));
                return single;
            }
            else if (primaryStatus == 3)
                return new ArrayList<>();
            else
                return null;
        }
    }

    public List<TableInfo3> getColumns(String marker, int seconds) { return getTables(marker, seconds); }

    /**
     * The alt methods repeat the table logic on altTablesByName, altTableMissing, secondaryStatus
     * and altTableUpdatedAt.
     */
    public void setAltTableMarker(String lastKey)
    {
        secondaryStatus = (lastKey == null) ? 3 : 2;
    }

    public void setAltColumnMarker(String lastKey) { setAltTableMarker(lastKey); }

    public void putAltTables(String marker, TableInfo3[] tables)
    {
        altTableUpdatedAt = System.currentTimeMillis();
        TableInfo3 table = null;
        String key = null;
        for (int index = 0; index < tables.length; ++index)
        {
            table = tables[index];
            key = table.getName().toUpperCase();
            altTableMissing.remove(key);
            if (altTablesByName.containsKey(key))
            {
                altTablesByName.remove(key);
                altTablesByName.put(key,table);
            }
            else
                altTablesByName.put(key,table);
        }
        if (marker != null)
        {
            if (!altTablesByName.containsKey(marker.toUpperCase()))
                altTableMissing.put(marker.toUpperCase(),marker);
            else
                altTableMissing.remove(marker.toUpperCase());
        }
    }

    public void putAltColumns(String marker, TableInfo3[] tables) { putAltTables(marker, tables); }

    public List<TableInfo3> getAltTables(String marker, int seconds)
    {
        if (isExpired(altTableUpdatedAt,seconds))
            return null;
        if (marker == null)
        {
            if (secondaryStatus != 3)
                return null;
            Enumeration keys = altTablesByName.keys();
            String key = null;
            List<TableInfo3> tableList = new ArrayList<>();
            while (keys.hasMoreElements())
            {
                key = (String) keys.nextElement();
                tableList.add(altTablesByName.get(key));
            }
            return tableList;
        }
        else
        {
            String key = marker.toUpperCase();
            if (altTableMissing.containsKey(key))
                return new ArrayList<>();
            else if (altTablesByName.containsKey(key))
            {
                List<TableInfo3> single = new ArrayList<>();
                single.add(altTablesByName.get(key));
                return single;
            }
            else if (secondaryStatus == 3)
                return new ArrayList<>();
            else
                return null;
        }
    }

    public List<TableInfo3> getAltColumns(String marker, int seconds) { return getAltTables(marker, seconds); }

    /**
     * Procedures follow the same rules with their own map, absent set, status and timestamp.
     */
    public void setProcedureMarker(String lastKey)
    {
        tertiaryStatus = (lastKey == null) ? 3 : 2;
    }

    public void putProcedures(String marker, ProcedureInfo[] procedures)
    {
        procedureUpdatedAt = System.currentTimeMillis();
        ProcedureInfo procedure = null;
        String key = null;
        for (int index = 0; index < procedures.length; ++index)
        {
            procedure = procedures[index];
            key = procedure.getName().toUpperCase();
            procedureMissing.remove(key);
            if (proceduresByName.containsKey(key))
            {
                proceduresByName.remove(key);
                proceduresByName.put(key,procedure);
            }
            else
                proceduresByName.put(key,procedure);
        }
        if (marker != null)
        {
            if (!proceduresByName.containsKey(marker.toUpperCase()))
                procedureMissing.put(marker.toUpperCase(),marker);
            else
                procedureMissing.remove(marker.toUpperCase());
        }
    }

    /**
     * Answers with null, an empty list, one entry or every entry, exactly as getTables does.
     */
    public List<ProcedureInfo> getProcedures(String marker, int seconds)
    {
        if (isExpired(procedureUpdatedAt,seconds))
            return null;
        if (marker == null)
        {
            if (tertiaryStatus != 3)
                return null;
            Enumeration keys = proceduresByName.keys();
            String key = null;
            List<ProcedureInfo> procedureList = new ArrayList<>();
            while (keys.hasMoreElements())
            {
                key = (String) keys.nextElement();
                procedureList.add(proceduresByName.get(key));
            }
            return procedureList;
        }
        else
        {
            String key = marker.toUpperCase();
            if (procedureMissing.containsKey(key))
                return new ArrayList<>();
            else if (proceduresByName.containsKey(key))
            {
                List<ProcedureInfo> single = new ArrayList<>();
                single.add(proceduresByName.get(key));
                return single;
            }
            else if (tertiaryStatus == 3)
                return new ArrayList<>();
            else
                return null;
        }
    }

    /**
     * A negative timestamp never expires. A timestamp of 0, the initial value, always counts as
     * expired. Example: ttl 30 gives a limit of 30000 ms.
     */
    private boolean isExpired(long lastUpdatedTime, int ttlSeconds)
    {
        if (lastUpdatedTime < 0L)
            return false;
        long now = System.currentTimeMillis();
        long diff = now - lastUpdatedTime;
        // ttlSeconds is widened to long before multiplying, so 3000000 seconds gives 3000000000 ms
        // without int overflow; a diff exactly at the limit, e.g. 30000 ms with ttl 30, still
        // counts as fresh.
        return (diff > (ttlSeconds * 1000L));
    }

}
