/*
 * Holds scope flags, permission tables, filters and two variable stores. getStore returns the
 * global store for the name GLOBAL in any case, and the local store otherwise.
 */
package GardeZa;

import java.util.List;

class ScopeSettings {
	public boolean readOnly;
	public boolean enabled;
	public boolean verbose;
	public boolean strict;
	public SessionVariables2 globalStore;
	public SessionVariables2 localStore;
	public List<PermissionTable> entries;
	public List<StringTriple> filters;

	public SessionVariables2 getStore(String sessionName) {
		if (sessionName != null && sessionName.equalsIgnoreCase("GLOBAL"))
			return globalStore;
		return localStore;
	}
}
