package LanneTro;

import java.util.Hashtable;

/**
 * Holds parameter types for each result set ID; the Hashtable rejects null values, and a null
 * types array is ignored.
 */
class ParameterCache {
	private Hashtable<Integer, ParamBuffer> entries = new Hashtable<Integer, ParamBuffer>();

	private ValueConverter helper = null;

	public ParameterCache() {
	}

	/**
	 * Sets the parameter types for a result set.
	 * 
	 * @param resultSetId
	 *          The ID of the result set for which the parameters have been
	 *          updated.
	 * @param types
	 *          The parameter types themselves; a null value is ignored.
	 */
	public void put(int resultSetId, Object[] types) {
		if (types != null) {
			// Replaces any existing entry, so only the latest types are kept for an ID.
			if (containsKey(resultSetId)) {
				remove(resultSetId);
			}

			// Each entry keeps a reference to this cache, which can give it the shared converter.
			ParamBuffer entry = new ParamBuffer(this, types);
			entries.put(resultSetId, entry);
		}
	}

	/**
	 * Removes an existing parameter cache entry.
	 * 
	 * @param resultSetId
	 *          The ID of the result set for which the parameters should be
	 *          removed.
	 */
	public void remove(int resultSetId) {
		if (containsKey(resultSetId)) {
			entries.remove(Integer.valueOf(resultSetId));
		}
	}

	/**
	 * Queries the parameter cache to determine if an entry is present for the
	 * specified result set.
	 * 
	 * @param resultSetId
	 *          The ID of the result set to check.
	 * @return {@code true} if parameters are assigned to the specified result
	 *         set.
	 */
	public boolean containsKey(int resultSetId) {
		// The int key is autoboxed to Integer, so it matches the entries stored by put.
		if (entries.containsKey(resultSetId)) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves the cached parameters or types for a result set.
	 * 
	 * @param resultSetId
	 *          The ID of the result set for which the types or parameters should be
	 *          returned.
	 * @return The parameter types.
	 */
	public ParamBuffer get(int resultSetId) {
		if (containsKey(resultSetId)) {
			return entries.get(resultSetId);
		}

		return null;
	}

	/**
	 * Returns a helper object for use when converting values.
	 * 
	 */
	ValueConverter getHelper() {
		// The converter is created lazily and shared by all entries; this is not synchronized.
		if (helper == null) {
			helper = new ValueConverter();
		}

		return helper;
	}
}
