package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter set.  This collection stores <code>ResolvedValue</code> objects,
 * and provides helper methods for parameter lookup. 
 */
class ParameterList
{
	// Entries
	private List<ResolvedValue> entries;

	/**
	 * Default constructor.
	 */
	public ParameterList()
	{
		entries = new ArrayList<ResolvedValue>();
	}

	/**
	 * Adds an entry to the parameter list.
	 * 
	 * @param name A parameter name.
	 * @param metadata Column metadata.
	 * @throws CodecException If an entry with this name already exists.
	 */
	public void addEntry(String name, ColumnValue2 metadata)
			throws CodecException
	{
		// Names are unique as judged by matchesName, so a duplicate is rejected before anything is
		// added.
		ResolvedValue existing = findEntry(name);
		if (existing != null)
			throw new CodecException(15,
					MessageFormatter2.duplicateName(name));
		
		ResolvedValue entry = new ResolvedValue(name, metadata);

		entries.add(entry);
	}

	/**
	 * Sets/assigns the parameter's value.
	 * 
	 * @param name A parameter name.
	 * @param value A object.
	 * @throws CodecException If no entry with this name exists.
	 */
	public void setValue(String name, Object value) throws CodecException
	{		
		ResolvedValue entry = findEntry(name);
		if (entry == null)
			throw new CodecException(15,
					MessageFormatter2.missingName(name));
		
		entry.setValue(value);
	}

	/**
	 * Locates an entry by name.
	 * 
	 * @param name A parameter name.
	 * @return An entry, if it was found.  If not found, this method returns
	 *	null.
	 */
	public ResolvedValue findEntry(String name)
	{
		// Linear search; the first matching entry wins.
		for (ResolvedValue entry : entries)
		{
			if (entry.matchesName(name))
				return entry;
		}
		return null;
	}

	public ResolvedValue lookup(String name) { return findEntry(name); }

	public ResolvedValue get(String name) { return findEntry(name); }

	public void put(String name, ColumnValue2 metadata) throws CodecException { addEntry(name, metadata); }

	public void put(String name, Object value) throws CodecException { setValue(name, value); }

	public List<ResolvedValue> entries() { return getEntries(); }

	/**
	 * @return A list of parameter entries.
	 */
	public List<ResolvedValue> getEntries()
	{
		// Returns the backing list itself, so changes made by callers bypass the duplicate check.
		return entries;
	}
}
