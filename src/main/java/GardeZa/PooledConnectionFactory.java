/*
 * Opens EvalContext connections from connection strings and, when pooling is on, reuses them from
 * one static pool shared by every instance. load builds a key from the sorted non-pool properties.
 * It then hands out an idle connection with that key, opens a new one while the pool is below its
 * maximum, or waits until a connection frees or the wait time passes. load sets state 1, save sets
 * 0 and wakes waiters, and removeExpired, run by a cleanup timer, sets 2 as it closes idle
 * connections past their expiration and any that are no longer open.
 */
package GardeZa;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PooledConnectionFactory implements ItemStore {
    
    /**
     * Connection property that turns connection pooling on; pooling is off unless it is set to true.
     */
    public static final String POOLING_PROPERTY        = "useconnectionpooling";
    /**
     * Maximum pool size, default 100; a value of 0 or less lets the pool grow without limit.
     */
    protected static final String POOL_MAX_SIZE_PROPERTY     = "poolmaxsize";
    /**
     * Wait time in seconds, default 0, which means waiting without a deadline.
     */
    protected static final String POOL_WAIT_TIME_PROPERTY    = "poolwaittime";
    protected static final String POOL_IDLE_TIMEOUT_PROPERTY = "poolidletimeout";
    
    protected static final int    CLEANUP_INTERVAL_MS     = 3 * 1000;
    
    /**
     * Guards the pool, the timer, and the wait and notify between load and save across all
     * instances.
     */
    private static final Object poolLock = new Object();
    
    /**
     * Set by each pooled load and read by save, so save uses the timeout of the last pooled load
     * on this instance.
     */
    private int idleTimeoutMillis = 0;
    private String providerName;
    
    private static CleanupTimer cleanupTimer;
    
    /**
     * Static, so every instance shares it; the key does not include providerName.
     */
    private static Vector<EvalContext> pooledConnections = 
        new Vector<EvalContext>();
        
    public static ItemStore defaultFactory;
        
    public PooledConnectionFactory() {
        providerName = "Data Provider";
    }
    
    public PooledConnectionFactory(String providerName) {
        this.providerName = providerName;
    }
    
    /**
     * Only the first call creates the default factory; later provider names are ignored.
     */
    public static void createDefault(String providerName) {
        if (defaultFactory == null) {
            defaultFactory = new PooledConnectionFactory(providerName);
        }
    }
    
    /* (non-Javadoc)
     * @see GardeZa.ItemStore#load(java.lang.String)
     */
    @Override
    public ConfigSource load(String connectionString) throws Exception {
        Hashtable props = EnvironmentUtils.parseConnectionString(connectionString);
        EvalContext conn = null;
        
        String poolString = 
            (String) props.get(POOLING_PROPERTY);
        
        if (StringUtil.toBoolean(poolString, false)) {
            
            int poolMaxSize = 
                StringUtil.toInt((String) props.get(POOL_MAX_SIZE_PROPERTY),  100);
                
            long poolWaitTime = 
                StringUtil.toInt((String) props.get(POOL_WAIT_TIME_PROPERTY), 0) * 1000;
                
            idleTimeoutMillis = 
                StringUtil.toInt((String) props.get(POOL_IDLE_TIMEOUT_PROPERTY), 60) * 1000;
                
            String key = buildPoolKey(props);
            
            synchronized (poolLock) {
                
                if (cleanupTimer == null) {
                    cleanupTimer = new CleanupTimer();
                    cleanupTimer.start(CLEANUP_INTERVAL_MS, CLEANUP_INTERVAL_MS);
                }
                
                // A positive wait becomes an absolute deadline, so 5 seconds becomes now plus 5000
                // ms; 0 stays 0, and the loop below then never times out.
                if (poolWaitTime > 0) {
                    poolWaitTime += System.currentTimeMillis();                
                }
                
                while (poolWaitTime <= 0 || System.currentTimeMillis() < poolWaitTime) {
                    
                    for (int i = 0; i < pooledConnections.size(); i++) {
                        conn = pooledConnections.get(i);
                        
                        // Reuse an idle connection with the same key.
                        if ((conn.getState() == 0) && key.equals(conn.getPoolKey())) {
                            // Reusing an idle match refreshes its expiration and marks it in use
                            // before returning it.
                            conn.setExpiration(idleTimeoutMillis + System.currentTimeMillis());
                            conn.setState(1);
                            return conn;
                        }
                    }
                    
                    // The size check counts connections under every key: with poolmaxsize=2 and
                    // two connections in use, no new one opens and the caller waits.
                    if (poolMaxSize <= 0 || pooledConnections.size() < poolMaxSize) {
                        conn = new EvalContext(providerName);
                        conn.setExpiration(idleTimeoutMillis + System.currentTimeMillis());
                        conn.setState(1);
                        conn.setPoolKey(key);
                        
                        // Opening happens while holding poolLock; if open throws, the connection
                        // is never added and the exception leaves load.
                        copyProperties(conn, props);
                        
                        // Open the connection.
                        conn.open();
                        pooledConnections.add(conn);
                        return conn;
                    }
                    
                    // Remove expired connections since we will have to wait
                    removeExpired();
                    
                    // Waits on poolLock, the object save notifies, then scans again.
                    ThreadUtil.waitOn(poolLock, 20);
                }
            }
            
            throw new ApiException2("CDataPooledConnection", "Timeout exceeded when opening pooled connection.");
            
        } else {
            // Without pooling, a fresh connection is opened and never enters the pool, though
            // expired pooled connections are still pruned.
            removeExpired();
            
            conn = new EvalContext(providerName);
            copyProperties(conn, props);
            conn.open();
        }
        
        return conn;
    }
    
    /* (non-Javadoc)
     * @see GardeZa.ItemStore#save(GardeZa.ConfigSource)
     */
    @Override
    public void save(ConfigSource item) throws Exception {
        
        EvalContext conn = (EvalContext) item;
        // Null connections, and ones already removed from the pool (state 2), are ignored.
        if (conn == null || conn.getState() == 2) {
            return;
        }
        
        synchronized (poolLock) {
            // A connection that is not in the pool is closed rather than kept idle.
            if (!pooledConnections.contains(conn)) {
                try {
                    conn.close();
                } catch (Throwable th) {
                    // Ignorable
                }
                return;
            }
            // We reset the timeout.
            conn.setExpiration(idleTimeoutMillis + System.currentTimeMillis());
            // Marking the connection idle and resetting its session lets load hand it out again;
            // the notify wakes loads blocked in the wait loop.
            conn.setState(0);
            conn.getSession().reset();
            ThreadUtil.notifyWaiters(poolLock);
        }
        removeExpired();
    }
    
    /* (non-Javadoc)
     * @see GardeZa.ItemStore#clear()
     */
    @Override
    public void clear() throws Exception {
        EvalContext conn;
        synchronized (poolLock) {
            // Only open connections are closed and removed; closed ones stay until removeExpired
            // drops them.
            for (int i = 0; i < pooledConnections.size(); i++) {
                conn = pooledConnections.get(i);
                
                if (conn.isOpen())  {
                    pooledConnections.removeElementAt(i);
                    i--;
                    
                    try {
                        conn.close();
                    } catch (Throwable th) {
                    }
                }
            }
            
            // Always check to see if we need to clear the timer.
            if (pooledConnections.size() == 0) {
                // A cancelled Timer cannot be reused, so it is dropped, and load creates a new one
                // when pooling resumes.
                if (cleanupTimer != null) {
                    cleanupTimer.stop();
                    cleanupTimer = null;
                }
            }
        }
    }
    
    /* (non-Javadoc)
     * @see GardeZa.ItemStore#unregister(GardeZa.StateCommand)
     */
    @Override
    public void unregister(StateCommand connection) throws Exception {
        synchronized (poolLock) {
            // Removes the connection from the pool without closing it.
            pooledConnections.remove(connection);
        }
    }
    
    private static void removeExpired() {
        EvalContext conn;
        synchronized (poolLock) {
            for (int i = 0; i < pooledConnections.size(); i++) {
                conn = pooledConnections.get(i);
                // The condition reads as (idle and expired) or not open, so a closed connection is
                // removed even while in use. State 2 makes a later save ignore it, and i-- keeps
                // the scan from skipping the element that shifts into this slot.
                if ((conn.getState() == 0) &&
                        (conn.getExpiration() <= System.currentTimeMillis())
                    || !conn.isOpen()) {
                    
                    pooledConnections.removeElementAt(i);
                    i--;
                    conn.setState(2);
                    
                    try {
                        conn.close();
                    } catch (Throwable th) {
                        // Ignorable
                    }
                }
            }
            
            // Always check to see if we need to clear the timer.
            if (pooledConnections.size() == 0) {
                if (cleanupTimer != null) {
                    cleanupTimer.stop();
                    cleanupTimer = null;
                }
            }
        }
        
    }

    
    /**
     * Names are sorted, so the same properties listed in a different order give the same key.
     * Non-string values, the four pool properties and names starting with an underscore are left
     * out, so differing pool settings still share a key.
     */
    private static String buildPoolKey(Hashtable props) {
        ParamWriter key = new ParamWriter();
        
        Vector names = new Vector();
        Enumeration en = props.keys();
        String name;
        while (en.hasMoreElements()) {
            names.add((String) en.nextElement());
        }
        
        Collections.sort(names);
        
        String value;
        for (int i = 0; i < names.size(); i++) {
            name = (String) names.elementAt(i);
            Object nvalue = props.get(name);
            if (!(nvalue instanceof String)) {
                continue;
            }
            
            value = (String) nvalue;

            if (!StringUtil.equalsIgnoreCase(name, 
                PooledConnectionFactory.POOLING_PROPERTY) &&
                !StringUtil.equalsIgnoreCase(name, 
                PooledConnectionFactory.POOL_MAX_SIZE_PROPERTY) &&
                !StringUtil.equalsIgnoreCase(name, 
                PooledConnectionFactory.POOL_WAIT_TIME_PROPERTY) &&
                !StringUtil.equalsIgnoreCase(name, 
                    PooledConnectionFactory.POOL_IDLE_TIMEOUT_PROPERTY) &&
                !name.startsWith("_")) {
                key.add(name, value);
            }
        }

        return key.build();
    }
    
    /**
     * Copies every property, pool settings included, onto the new connection.
     */
    private void copyProperties(AbstractCsvConnection eval, Hashtable props) {
        Enumeration en = props.keys();
        String name;
        while (en.hasMoreElements()) {
            name = (String) en.nextElement();
            eval.setProperty(name, (String) props.get(name));
        }
    }
    
    /**
     * Runs removeExpired on the timer thread every CLEANUP_INTERVAL_MS after a first delay of the
     * same length; stop cancels both the task and the timer.
     */
    class CleanupTimer extends java.util.Timer {
        
        private CleanupTask cleanupTask = new CleanupTask();
        
        public CleanupTimer() {
        }
        
        public void start(long delay, long period) {
            schedule(cleanupTask, delay, period);
        }
        
        public void stop() {
            cleanupTask.cancel();
            cancel();
        }
        
        class CleanupTask extends java.util.TimerTask {
            public CleanupTask() {}
            
            @Override
            public void run() {
                removeExpired();
            }
        }
    }
}
