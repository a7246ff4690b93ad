package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * A registry is maintained for tracking active connections to the data source.
 * 
 */
public class ConnectionRegistry {
	
	private static Hashtable<String, ConnectionEntry> registry = new Hashtable<String, ConnectionEntry>();
	
	/*
	 * Registers a connection in the registry, reusing the existing entry of the same statement.
	 */
	public static String register(AbstractDataStatement statement, DateValue2 nowProvider) {
		synchronized(registry) {
			// One entry per statement object, matched by identity.
			ConnectionEntry entry = findByProvider(statement);
			if (entry == null) {
				// Create record.
				entry = new ConnectionEntry(statement, nowProvider);
				registry.put(entry.id, entry);
			}
			return entry.id;	
		}
	}
	
	/*
	 * Retrieves list of connection entries based on type and idFilter.
	 */
	public static ConnectionEntry[] find(String type, String idFilter) {
		synchronized(registry) {
			List result = new ArrayList();
			// A non-empty idFilter returns at most one entry.
			if (!StringUtil.isNullOrEmpty(idFilter)) {
				// Only return the matching connection.
				ConnectionEntry entry = lookup(idFilter);
				if (entry != null && (type == null || StringUtil.textEquals(entry.connectionId, type)))
					result.add(entry.clone());
			} else {
				// Enumerate all.
				Enumeration<String> ids = registry.keys();
				while(ids.hasMoreElements()) {
					ConnectionEntry entry = registry.get(ids.nextElement());
					if ((type == null || StringUtil.textEquals(type, entry.connectionId)) && (StringUtil.isNullOrEmpty(idFilter) || StringUtil.textEquals(idFilter, entry.id)))
						result.add(entry.clone());
				}
			}					
			return (ConnectionEntry[]) result.toArray(new ConnectionEntry[result.size()]);
		}
	}

	/* 
	 * Gets a value indicating whether the session id is enabled.
	 */
	public static boolean isEnabled(String id) {
		if (id != null) {
			synchronized(registry) {
				ConnectionEntry entry = lookup(id);
				if (entry == null)
					return false;
				return entry.running;
			}			
		}
		return false;
	}

	/*
	 * Sets session id enabled or disabled
	 */
	public static void setEnabled(String id, boolean enabled) {
		if (id != null){ 
			synchronized(registry) {
				ConnectionEntry entry = lookup(id);
				if (entry != null)
					entry.running = enabled;
			}
		}
	}

	/*
	 * Adds given number of bytes to the data transferred for the connection identified by id.  
	 */
	public static void addBytes(String id, long delta) {
		if (id != null) {
			synchronized(registry) {
				ConnectionEntry entry = lookup(id);
				if (entry != null)
					entry.affectedRows += delta;
			}
		}
	}
	
	/*
	 * Unregister connection by id.
	 */
	public static void unregister(String id) {
		synchronized(registry) {
			if (registry.containsKey(id))
				registry.remove(id);
		}
	}
	
	/*
	 * Finds the data entry provider. Null is returned when provider is not in the list.
	 */
	public static ConnectionEntry findByProvider(TableQuery provider) {
		Enumeration<String> ids = registry.keys();
		while(ids.hasMoreElements()) {
			ConnectionEntry entry = registry.get(ids.nextElement());
			if (provider == entry.getProvider())
				return entry;
		}
		return null;
	}

	private static ConnectionEntry lookup(String id) {
		synchronized(registry) {
			if (registry.containsKey(id))
				return registry.get(id);
			else
				return null;
		}
	}
}
