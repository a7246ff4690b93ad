/*
 * Keeps a process-wide table of QueryStat entries keyed by their id; getOrRegister creates entries
 * from statements, and the other methods read or update them by id. Every public method that reads
 * or changes the table synchronizes on it, except findByKey. getOrRegister calls findByKey while
 * holding that lock, so the search and the insert happen as one step.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class SessionRegistry {


    private static Hashtable<String, QueryStat> registry = new Hashtable<>();

    // if not available, make it
    public static String getOrRegister(BaseStatement stmt, Context3 creationTime) {
        QueryStat stat;
        synchronized (registry) {
            // Entries are matched by statement identity (==), so a statement that is already
            // registered gets its existing id back instead of a second entry.
            stat = SessionRegistry.findByKey(stmt);
            if (stat == null) {
                stat = new QueryStat(stmt, creationTime);

                registry.put(stat.id, stat);
            }
            return stat.id;
        }
    }

    public static QueryStat[] findAll(String key, String user) {
        synchronized (registry) {
            List out = new ArrayList<>();

            // The user argument is compared with entry ids. When it is null or empty, every entry
            // is scanned and filtered by owner if key is non-null. Otherwise only that one entry
            // is looked up and checked against key.
            if (StringUtil.isNullOrEmpty(user)) {
                Enumeration<String> keys = registry.keys();
                String k;
                QueryStat e;
                while (keys.hasMoreElements()) {
                    k = keys.nextElement();
                    e = registry.get(k);
                    if (key == null || StringUtil.isEqual(key, e.owner)) {
                        if (user == null || StringUtil.isEqual(user, e.id))
                            out.add(e.clone());
                    }
                }
            } else {
                QueryStat e = lookup(user);
                if (e != null) {
                    if (key == null || StringUtil.isEqual(e.owner, key))
                        out.add(e.clone());
                }
            }
            // Each match is added through clone(), and an empty array is returned when nothing
            // matches.
            return (QueryStat[]) out.toArray(new QueryStat[out.size()]);

        }
    }

    public static boolean isEnabled(String user) {
        // A null user or an unknown id reads as disabled.
        if (user != null) {
            synchronized (registry) {
                QueryStat e = lookup(user);
                if (e == null)
                    return false;
                return e.enabled;
            }
        }
        return false;
    }

    public static void setEnabled(String user, boolean enable) {
        if (user != null) {
            synchronized (registry) {
                QueryStat e = lookup(user);
                if (e != null)
                    e.enabled = enable;
            }
        }
    }

    public static void addBytes(String user, long amount) {
        if (user != null) {
            synchronized (registry) {
                QueryStat e = lookup(user);
                // An unknown id is ignored; otherwise amount is added to the entry's running
                // byteCount.
                if (e != null)
                    e.byteCount += amount;
            }
        }
    }

    public static void remove(String user) {
        synchronized (registry) {
            if (registry.containsKey(user)) {
                registry.remove(user);
            }
        }
    }


    public static QueryStat findByKey(Statement3 pool) {
        QueryStat e;
        String k;
        Enumeration<String> keys = registry.keys();
        while (keys.hasMoreElements()) {
            k = keys.nextElement();
            e = registry.get(k);
            if (pool == e.getStatement()) {
                return e;
            }
        }
        return null;
    }

    private static QueryStat lookup(String user) {
        // Java monitors are reentrant, so callers that already hold the registry lock can call
        // this without blocking.
        synchronized (registry) {
            if (registry.containsKey(user))
                return registry.get(user);
            return null;
        }
    }


}
