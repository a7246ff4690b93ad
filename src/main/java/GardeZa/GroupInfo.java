package GardeZa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cached metadata of one catalog: its schemas, and per schema the cache of its tables,
 * columns and procedures.
 */
class GroupInfo extends ExpiringResource
{
	/**
	 * The name in upper case, so that lookups ignore case; null for a group without a name.
	 */
	public String key;

	private String name;
	private int state = 1;
	private List<MetadataCache> tables = new ArrayList<MetadataCache>();

	private List<ParameterSet> items = null;
	private long itemsTime = 0;

	public GroupInfo(String name, RemoteFileService parent)
	{
		super(parent);
		this.name = name;
		this.key = (name == null) ? null : name.toUpperCase();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * State 3 once every schema of the group is listed, 2 while only some are.
	 */
	public int getState()
	{
		return state;
	}

	/**
	 * Records that one schema (a name) or every schema (null) of the group is being listed. State
	 * 3 is sticky.
	 */
	public void addTable(String table)
	{
		if (state != 3)
			state = (table == null) ? 3 : 2;
	}

	/**
	 * The cache of the named schema, or null when the group has none.
	 */
	public MetadataCache getTable(String table)
	{
		String label = (table == null) ? null : table.toUpperCase();
		for (int i = 0; i < tables.size(); i++)
		{
			MetadataCache mdc = tables.get(i);
			if (label != null && label.equals(mdc.label))
				return mdc;
		}
		return null;
	}

	/**
	 * Creates the cache of the named schema, replacing one of the same name in place.
	 */
	public MetadataCache createTable(String table)
	{
		MetadataCache mdc = new MetadataCache(new ParameterSet(name, table, null), parent);
		for (int i = 0; i < tables.size(); i++)
		{
			if (mdc.label.equals(tables.get(i).label))
			{
				tables.set(i, mdc);
				return mdc;
			}
		}
		tables.add(mdc);
		return mdc;
	}

	public List<MetadataCache> getTables()
	{
		return tables;
	}

	public List<MetadataCache> getEntries() { return getTables(); }

	public void setItems(ParameterSet[] values)
	{
		items = new ArrayList<ParameterSet>(Arrays.asList(values));
		itemsTime = System.currentTimeMillis();
	}

	/**
	 * The schemas stored by setItems, or null when none are stored or they are older than
	 * cacheExpiration seconds.
	 */
	public List<ParameterSet> getItems(int cacheExpiration)
	{
		if (items == null || (System.currentTimeMillis() - itemsTime) > (cacheExpiration * 1000L))
			return null;
		return items;
	}

	/**
	 * Drops what is older than cacheExpiration seconds from the caches of the group.
	 */
	public void setPosition(int cacheExpiration)
	{
		for (int i = 0; i < tables.size(); i++)
			tables.get(i).expire(cacheExpiration);
		if (items != null && (System.currentTimeMillis() - itemsTime) > (cacheExpiration * 1000L))
			items = null;
	}
}
