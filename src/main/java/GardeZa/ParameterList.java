package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter set.  This collection stores <code>ParameterEntry</code> objects,
 * and provides helper methods for parameter lookup. 
 */
class ParameterList
{
	// Entries
	private List<ParameterEntry> entries;

	/**
	 * Default constructor.
	 */
	public ParameterList()
	{
		entries = new ArrayList<ParameterEntry>();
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
		ParameterEntry existing = findEntry(name);
		if (existing != null)
			throw new CodecException(15,
					MessageFormatter2.duplicateName(name));
		
		ParameterEntry entry = new ParameterEntry(name, metadata);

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
		ParameterEntry entry = findEntry(name);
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
	public ParameterEntry findEntry(String name)
	{
		// Linear search; the first matching entry wins.
		for (ParameterEntry entry : entries)
		{
			if (entry.matchesName(name))
				return entry;
		}
		return null;
	}

	/**
	 * @return A list of parameter entries.
	 */
	public List<ParameterEntry> getEntries()
	{
		// Returns the backing list itself, so changes made by callers bypass the duplicate check.
		return entries;
	}
}
