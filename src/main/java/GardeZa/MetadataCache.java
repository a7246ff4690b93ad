/*
 * Caches table, column and procedure metadata keyed by upper-cased name, each category with its
 * own load state, load time and set of names recorded as missing. The store methods fill a
 * category and stamp its time, and the set-state methods record whether a load covered one name or
 * all names. The get methods answer from the cache or return null to tell the caller to load. The
 * constructor labels the cache with the upper-cased parameter value or parent user.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

class MetadataCache extends ExpiringResource 
{
	private ParameterSet settings;

	// 1: initial, 2: loaded for a single name, 3: loaded for all names
	private int tableState;
	private int columnState;
	private int procedureState;

	/**
	 * Stamps come from System.currentTimeMillis() in the store methods; a zero stamp counts as
	 * expired, so the get methods return null until the first store.
	 */
	private long tablesTime = 0;
	private long columnsTime = 0;
	private long proceduresTime = 0;

	/**
	 * Names requested but absent after a load, so a repeat lookup returns an empty list instead of
	 * null.
	 */
	private Hashtable<String, String> removedTables;
	private Hashtable<String, String> removedColumns;
	private Hashtable<String, String> removedProcedures;

	public Hashtable<String, RowSet> tables;
	public Hashtable<String, RowSet> columns;
	public Hashtable<String, IndexInfo> procedures;

	public MetadataCache(ParameterSet p, RemoteFileService c) 
	{
		super(c);
		
		this.settings = p;

		// Set the name
		if (p.getValue() == null)
		{
			// The cache label is the parameter value, or the parent's user when that value is
			// null, always in upper case.
			label = parent.getUser().toUpperCase();
		}
		else
		{
			label = p.getValue().toUpperCase();
		}

		tableState = 1;
		columnState = 1;
		procedureState = 1;

		tables = new Hashtable<String, RowSet>();
		columns = new Hashtable<String, RowSet>();
		procedures = new Hashtable<String, IndexInfo>();

		removedTables = new Hashtable<String, String>();
		removedColumns = new Hashtable<String, String>();
		removedProcedures = new Hashtable<String, String>();
	}

	/**
	 * Each category expires independently, and clearing drops both cached entries and remembered
	 * misses.
	 */
	public void expire(int cacheExpiration) 
	{
		// Check tables
		if (isExpired(tablesTime, cacheExpiration)) 
		{
			tableState = 1;
			tables.clear();
			removedTables.clear();
			tableState = 1;
		}
		// Check columns
		if (isExpired(columnsTime, cacheExpiration)) 
		{
			columnState = 1;
			columns.clear();
			removedColumns.clear();
			columnState = 1;
		}
		// Check procedures
		if (isExpired(proceduresTime, cacheExpiration)) 
		{
			procedureState = 1;
			procedures.clear();
			removedProcedures.clear();
			procedureState = 1;
		}
	}

	public ParameterSet getSettings() 
	{
		return settings;
	}

	public void setTableState(String table) 
	{
		// A null name marks a full load (state 3), letting getTables answer a miss with an empty
		// list instead of null.
		tableState = (table == null) ? 3 : 2;
	}

	public void storeTables(String table, RowSet[] values) 
	{
		tablesTime = System.currentTimeMillis();

		for (int i = 0; i < values.length; i++) 
		{
			String key = values[i].getName().toUpperCase();
			// A name that differs only in case replaces the earlier entry, since keys are
			// upper-cased.
			if (tables.containsKey(key)) 
			{
				tables.remove(key);
				tables.put(key, values[i]);
			}
			else
				tables.put(key, values[i]);
		}

		// Add the table that was not found.
		if (table != null) 
		{
			// After a single-name load the requested name is remembered as missing if no stored
			// row carries it, or forgotten if it now exists; a full load forgets all misses.
			if (!tables.containsKey(table.toUpperCase()))
				removedTables.put(table.toUpperCase(), table);
			else
				removedTables.remove(table.toUpperCase());
		}
		else
			removedTables.clear();
	}

	/**
	 * Returns null when the caller must load: the category is expired, all tables are requested
	 * but state is not 3, or a single name is neither cached, known missing, nor covered by a full
	 * load. E.g. state 2 with only ORDERS stored within the last 60 seconds: getTables("items",
	 * 60) returns null, getTables("orders", 60) a one-element list.
	 */
	public List<RowSet> getTables(String table, int cacheExpiration) 
	{
		// Check tables
		if (isExpired(tablesTime, cacheExpiration)) 
		{
			return null;
		}
		if (table == null) 
		{
			if (tableState != 3) 
			{
				return null;
			}
			// Hashtable enumeration order is unspecified, so tables come back in no particular
			// order.
			Enumeration<String> keys = tables.keys();
			List<RowSet> result = new ArrayList<RowSet>();
			while (keys.hasMoreElements()) 
			{
				String key = keys.nextElement();
				result.add(tables.get(key));
			}
			return result;
		} 
		else 
		{
			String key = table.toUpperCase();
			if (removedTables.containsKey(key)) 
			{
				return new ArrayList<RowSet>();
			}
			if (tables.containsKey(key)) 
			{
				List<RowSet> result = new ArrayList<RowSet>();
				result.add(tables.get(key));
				return result;
			}
			else if (tableState == 3)
				return new ArrayList<RowSet>();
			else
				return null;
		}
	}

	public void setColumnState(String name) 
	{
		columnState = (name == null) ? 3 : 2;
	}

	public void storeColumns(String columnName, RowSet[] values) 
	{
		columnsTime = System.currentTimeMillis();

		for (int i = 0; i < values.length; i++) 
		{
			String key = values[i].getName().toUpperCase();
			if (columns.containsKey(key)) 
			{
				columns.remove(key);
				columns.put(key, values[i]);
			}
			else
				columns.put(key, values[i]);
		}

		// Add the column that was not found.
		if (columnName != null) 
		{
			if (!columns.containsKey(columnName.toUpperCase()))
				removedColumns.put(columnName.toUpperCase(), columnName);
			else
				removedColumns.remove(columnName.toUpperCase());
		}
		else
			removedColumns.clear();
	}

	/**
	 * Lookup follows the same null-versus-empty rules as getTables.
	 */
	public List<RowSet> getColumns(String tableName, int cacheExpiration) 
	{
		// Check columns
		if (isExpired(columnsTime, cacheExpiration)) 
		{
			return null;
		}
		if (tableName == null) 
		{
			if (columnState != 3) 
			{
				return null;
			}
			Enumeration<String> keys = columns.keys();
			List<RowSet> result = new ArrayList<RowSet>();
			while (keys.hasMoreElements()) 
			{
				String key = keys.nextElement();
				result.add(columns.get(key));
			}
			return result;
		} 
		else 
		{
			String key = tableName.toUpperCase();
			if (removedColumns.containsKey(key)) 
			{
				return new ArrayList<RowSet>();
			}

			if (columns.containsKey(key)) 
			{
				List<RowSet> result = new ArrayList<RowSet>();
				result.add(columns.get(key));
				return result;
			}
			else if (columnState == 3)
				return new ArrayList<RowSet>();
			else
				return null;
		}
	}

	public void setProcedureState(String name) 
	{
		procedureState = (name == null) ? 3 : 2;
	}

	public void storeProcedures(String table, IndexInfo[] values) 
	{
		this.proceduresTime = System.currentTimeMillis();

		for (int i = 0; i < values.length; i++) 
		{
			String key = values[i].getName().toUpperCase();
			if (procedures.containsKey(key)) 
			{
				procedures.remove(key);
				procedures.put(key, values[i]);
			}
			else
				procedures.put(key, values[i]);
		}

		// Add the procedure that was not found.
		if (table != null) 
		{
			if (!procedures.containsKey(table.toUpperCase()))
				removedProcedures.put(table.toUpperCase(), table);
			else
				removedProcedures.remove(table.toUpperCase());
		}
		else
			removedProcedures.clear();
	}

	/**
	 * Same null-versus-empty rules as getTables, applied to procedures.
	 */
	public List<IndexInfo> getProcedures(String table, int cacheExpiration) 
	{
		// Check procedures
		if (isExpired(proceduresTime, cacheExpiration)) 
		{
			return null;
		}
		if (table == null) 
		{
			if (procedureState != 3) 
			{
				return null;
			}
			Enumeration<String> keys = procedures.keys();
			List<IndexInfo> result = new ArrayList<IndexInfo>();
			while (keys.hasMoreElements()) 
			{
				String key = keys.nextElement();
				result.add(procedures.get(key));
			}
			return result;
		} 
		else 
		{
			String key = table.toUpperCase();
			if (removedProcedures.containsKey(key)) 
			{
				return new ArrayList<IndexInfo>();
			}

			if (procedures.containsKey(key)) 
			{
				List<IndexInfo> result = new ArrayList<IndexInfo>();
				result.add(procedures.get(key));
				return result;
			} 
			else if (procedureState == 3)
				return new ArrayList<IndexInfo>();
			else
				return null;
		}
	}

    private boolean isExpired(long time, int cacheExpiration)
    {
      // A negative stamp never expires; otherwise the stamp expires once more than cacheExpiration
      // seconds have passed, e.g. a limit of 60 with a stamp 61000 ms old returns true. The long
      // literal keeps the multiplication from overflowing int.
      if (time < 0) return false;
      return (System.currentTimeMillis() - time) > (cacheExpiration * 1000L);
    }
}
