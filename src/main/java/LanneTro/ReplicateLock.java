package LanneTro;

import java.util.Hashtable;

/**
 * A named lock shared by all instances that use the same key.
 */
class ReplicateLock extends ActionHandler
{

    // The object used to synchronize the access to the lock table.
    private static final Object lockMonitor = new Object();

    // This is the global lock table for all locks that are in the system.
    private static final Hashtable<String, LockEntry> lockTable = new Hashtable<String, LockEntry>();

    /**
     * This structure is used to store an entry in the lock table. It contains
     * an object and a flag indicating if the lock is available or not.
     */
    class LockEntry
    {
        public Object monitor = new Object();

        // A flag indicating if the lock is available or not.
        public boolean available = true;
    }

    // The key of the lock.
    private String cacheKey;

    // Whether this instance holds the lock, so finish releases only a lock that perform took.
    private boolean held = false;

    /**
     * Constructs a new lock for the given key.
     * 
     * @param cacheKey
     *            The key of the lock.
     * @throws FunctionException
     */
    public ReplicateLock(String cacheKey) throws FunctionException
    {
        this.cacheKey = cacheKey;
    }

    /**
     * Acquires the lock, or waits for it if it is taken.
     * 
     * @param timeoutSeconds
     *            The timeout in milliseconds.
     */
    @Override
    public void perform(int timeoutSeconds) throws Exception
    {

        LockEntry obj = null;

        // Lookup, creation and the availability check share one lock, so two threads cannot both
        // take a free entry.
        synchronized (lockMonitor)
        {
            if (lockTable.containsKey(cacheKey))
            {
                obj = lockTable.get(cacheKey);
            }
            else
            {
                obj = new LockEntry();
                lockTable.put(cacheKey, obj);
            }

            if (obj.available)
            {
                obj.available = false;
                held = true;
                return;
            }
        }
        synchronized (obj)
        {
            try
            {
                // The value goes to Object.wait, which takes milliseconds. 0 waits until notified;
                // a negative value throws, which surfaces as "busy".
                waitOn(obj, timeoutSeconds);
            }
            catch (Exception e)
            {
                throw new ProviderException("Replicate is busy.");
            }
        }
        synchronized (lockMonitor)
        {
            // Rechecked after the wake-up, timeout or interrupt, since another thread may have
            // taken the entry first.
            if (obj.available)
            {
                obj.available = false;
                held = true;
                return;
            }
        }
        // Still taken after one wait: fails instead of waiting again.
        throw new ProviderException("Replicate is busy.");
    }

    /**
     * Releases the lock, if this instance holds it, and wakes a waiting thread.
     *
     * @exception Exception
     */
    @Override
    public void finish() throws Exception
    {
        LockEntry entry = null;
        synchronized (lockMonitor)
        {
            String key = cacheKey;
            // held makes finish without a successful perform, or a second finish, do nothing.
            if (held && lockTable.containsKey(key))
            {
                held = false;
                entry = lockTable.get(cacheKey);
                entry.available = true;

                // notify needs the entry's monitor and wakes only one waiter.
                synchronized(entry)
                {
                    notifyWaiter(entry);
                }
            }
        }
    }
    
    /**
     * Waits on the given object for the requested amount of time.
     * 
     * @param e The entry to wait on.
     * @param timeoutSeconds The timeout in milliseconds.
     * @throws Exception 
     */
    private static void waitOn(Object e,  int timeoutSeconds) throws Exception
    {
        try
        {
            e.wait(timeoutSeconds);
        } catch (InterruptedException ie)
        {
        }
    }

    /**
     * Notifies a thread that is waiting on the given object.
     * 
     * @throws Exception 
     */
    private static void notifyWaiter(Object e) throws Exception
    {
        e.notify();
    }

    /**
     * A non-empty cacheschema property overrides schedule. For example, catalog "c", no
     * cacheschema, schedule "s" and prefix "t" give "c.s.t"; null parts are left out.
     */
    public static String buildSchemaName(Connection6 conn, String catalog, String schedule, String tablePrefix)
    {
        String fullName = "";

        if (catalog != null) {
        	fullName += catalog + ".";
        }
        String schemaName = conn.getProperty("cacheschema");
        
        schemaName = !StringUtil.isNullOrEmpty(schemaName) ? schemaName : schedule;
        if (schemaName != null)
        {
        	fullName += schemaName + ".";
        }

        return fullName + tablePrefix;
    }
}
