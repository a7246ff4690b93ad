package LanneTro;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

//-------------------------------------------------------------------------------------------------
/**
 * <p>Connection Pool</p>
 */
public class ConnectionPool implements TableStore
{
  public  static final String POOLING_KEY       = "useconnectionpooling";
  protected static final String POOL_MAX_SIZE_KEY = "poolmaxsize";
  protected static final String POOL_WAIT_KEY     = "poolwaittime";
  protected static final String POOL_IDLE_KEY     = "poolidletimeout";
  protected static final int SWEEP_INTERVAL_MS    = 3000;
  private static final Object LOCK = new Object();

  public static TableStore instance;
  /**
   * Set by each pooled lookup and read by store, so returned connections get the idle timeout of
   * the latest pooled lookup on this instance.
   */
  private int idleTimeoutMs = 0;
  private String dataProviderName;

  private static SweepTimer sweeper;
  /**
   * Shared by all instances. A resource's state is 0 when idle in the pool, 1 when handed out and
   * 2 once evicted. Its timestamp is the time after which an idle resource may be evicted.
   */
  private static Vector<ManagedResource> connections = new Vector<ManagedResource>();

  /**
   * <p>Constructs the instance.</p>
   */
  public ConnectionPool()
  {
    dataProviderName = "Data Provider";
  }

  /**
   * <p>Constructs the instance.</p>
   *
   * @param dataProviderName The data provider name
   */
  public ConnectionPool(String dataProviderName)
  {
    this.dataProviderName = dataProviderName;
  }

  /**
   * <p>Initializes the class.</p>
   *
   * @param dataProviderName The data provider name
   */
  public static void initialize(String dataProviderName)
  {
    if(instance == null)
    {
      instance = new ConnectionPool(dataProviderName);
    }
  }

  /**
   * <p>Opens a connection, taking it from the pool when pooling is enabled.</p>
   *
   * @param target The connection string
   * @return The connection
   * @throws Exception If an error occurs
   */
  @Override
  public RedisSession lookup(String target) throws Exception
  {
    Hashtable properties = TypeResolver.parseProperties(target);

    // Determine whether to use connection pooling
    boolean pooling = StringUtil.parseBoolean((String) properties.get(POOLING_KEY), false);
    if(pooling)
    {
      // maxSize defaults to 100, and 0 or less means no limit. Wait and idle values are in
      // seconds: poolwaittime=5 gives 5000 ms. A wait of 0 means no limit, and idle defaults to 60
      // s.
      int maxSize = StringUtil.parseInt((String) properties.get(POOL_MAX_SIZE_KEY), 100);
      long waitTimeout = (long) (1000 * StringUtil.parseInt((String) properties.get(POOL_WAIT_KEY), 0));
      idleTimeoutMs = (1000 * StringUtil.parseInt((String) properties.get(POOL_IDLE_KEY), 60));

      // Build a key for the connection
      String key = buildKey(properties);
      synchronized(LOCK)
      {
        // Create a sweeper thread to go through the connection pool and disconnect
        // connections that have been idle for longer than their idle timeout.
        if(sweeper == null)
        {
          // A cancelled Timer cannot be reused, so a new one is made whenever the last one was
          // stopped on an empty pool.
          sweeper = new SweepTimer();
          sweeper.start(SWEEP_INTERVAL_MS, SWEEP_INTERVAL_MS);
        }

        // Turn a positive wait timeout into an absolute deadline; otherwise wait without limit.
        waitTimeout = (waitTimeout > 0) ? (waitTimeout + System.currentTimeMillis()) : 0;
        while((waitTimeout <= 0) || (System.currentTimeMillis() < waitTimeout))
        {
          // Attempt to fetch an idle connection from the pool
          for (int i = 0; i < connections.size(); i++)
          {
            ManagedResource resource = connections.get(i);
            // Only idle resources with the same key are reused. Handing one out moves its deadline
            // forward.
            if(resource.getState() == 0 && key.equals(resource.getPoolKey()))
            {
              resource.setTimestamp(idleTimeoutMs + System.currentTimeMillis());
              resource.setState(1);
              return resource;
            }
          }

          // If we haven't found a connection, create a new one if possible
          if(maxSize <= 0 || connections.size() < maxSize)
          {
            ManagedResource resource = new ManagedResource(dataProviderName);
            resource.setTimestamp(idleTimeoutMs + System.currentTimeMillis());
            resource.setState(1);
            resource.setPoolKey(key);
            applyProperties(resource, properties);
            // Opened while LOCK is held, so other lookups and stores wait for it. If open throws,
            // the resource is never added to the pool.
            resource.open();
            connections.add(resource);
            return resource;
          }

          // If a connection isn't available and an existing one isn't free, call the evictor and wait.
          evictIdle();
          // store notifies LOCK when a resource comes back, so the scan repeats.
          ThreadUtils.waitOn(LOCK, 20);
        }
      }

      // If we've gotten this far we've timed out.
      throw new FunctionException("CDataPooledConnection", "Timeout exceeded when opening pooled connection.");
    }
    else
    {
      // Still evicts timed-out pooled resources, although this resource never joins the pool.
      evictIdle();

      // Connection pooling is not enabled -- just create and initialize a fresh connection.
      ManagedResource resource = new ManagedResource(dataProviderName);
      applyProperties(resource, properties);
      resource.open();
      return resource;
    }
  }

  /**
   * Returns a connection to the pool.
   *
   * @param connection The connection
   * @throws Exception If an error occurs
   */
  @Override
  public void store(RedisSession connection) throws Exception
  {
    // Ignoring null and state 2 keeps an evicted resource, already closed by evictIdle, from being
    // marked idle again.
    ManagedResource resource = (ManagedResource) connection;

    // Return the connection to the pool, if possible
    if (resource != null && resource.getState() != 2)
    {
      // Mark the connection as available and wake any waiting callers.
      synchronized(LOCK)
      {
        // A connection that is not in the pool is closed rather than kept idle.
        if (!connections.contains(resource))
        {
          try
          {
            // Close failures are ignored so the caller's return still completes.
            resource.close();
          }
          catch(Throwable t) {}
          return;
        }
        resource.setTimestamp(idleTimeoutMs + System.currentTimeMillis());
        // Marked idle before notifyAll so that woken lookups can take it.
        resource.setState(0);
        resource.getSession().release();
        ThreadUtils.notifyAll(LOCK);
      }
      evictIdle();
    }
  }

  /**
   * Disconnects and removes the active pooled connections.
   * @throws Exception If an error occurs
   */
  @Override
  public void clear() throws Exception
  {
    // Only connected resources are removed here. Disconnected ones are left for evictIdle.
    synchronized(LOCK)
    {
      for (int i = 0; i < connections.size(); i++)
      {
        ManagedResource resource = connections.get(i);

        // If a connection is active, remove with extreme prejudice
        if(resource.isConnected())
        {
          // Decrementing i keeps the loop on the element that moved into this slot.
          connections.removeElementAt(i);
          //noinspection AssignmentToForLoopParameter
          i--;

          try
          {
            resource.close();
          }
          catch(Throwable t) {}
        }
      }

      // With the pool empty the sweeper stops, and the next pooled lookup starts a new one.
      if(connections.size() == 0 && sweeper != null)
      {
        sweeper.stopAll();
        sweeper = null;
      }
    }
  }

  /**
   * Evicts idle connections that timed out and connections that are no longer active.
   */
  private static void evictIdle()
  {
    // Runs on the sweeper thread as well as on callers' threads. LOCK keeps it from interleaving
    // with lookup and store.
    synchronized(LOCK)
    {
      for(int i = 0; i < connections.size(); i++)
      {
        ManagedResource resource = connections.get(i);

        // If an idle connection timed out, disconnect it.
        if((resource.getState() == 0 && resource.getTimestamp() <= System.currentTimeMillis()) || !resource.isConnected())
        {
          connections.removeElementAt(i);
          //noinspection AssignmentToForLoopParameter
          i--;

          // State 2 makes a later store on this resource a no-op.
          resource.setState(2);
          try
          {
            resource.close();
          }
          catch(Throwable t) {}
        }
      }

      if(connections.size() == 0 && sweeper != null)
      {
        sweeper.stopAll();
        sweeper = null;
      }
    }
  }

  /**
   * Builds the pool key from the sorted connection properties, leaving out the pooling settings.
   *
   * @param properties The connection properties
   * @return The result value
   */
  private static String buildKey(Hashtable properties)
  {
    // Keys are sorted, so property order does not matter. Non-string values, pooling settings and
    // keys starting with '_' are left out, so connections that differ only in those share a key.
    Listener2 buf = new Listener2();
    Vector<String> keys = new Vector<String>();

    Enumeration e = properties.keys();
    while(e.hasMoreElements())
    {
      keys.add((String) e.nextElement());
    }
    Collections.sort(keys);
    for(int i = 0; i < keys.size(); i++)
    {
      String key = keys.elementAt(i);
      Object value = properties.get(key);
      if(value instanceof String)
      {
        String stringValue = (String) value;
        if( !StringUtil.equalsKey(key, POOLING_KEY) &&
              !StringUtil.equalsKey(key, POOL_MAX_SIZE_KEY) &&
              !StringUtil.equalsKey(key, POOL_WAIT_KEY) &&
              !StringUtil.equalsKey(key, POOL_IDLE_KEY) &&
              !key.startsWith("_"))
        {
          buf.add(key, stringValue);
        }
      }
    }
    return buf.build();
  }

  /**
   * Applies the properties
   *
   * @param connection The connection
   * @param properties The connection properties
   */
  private void applyProperties(RedisConnection2 connection, Hashtable properties)
  {
    Enumeration e = properties.keys();
    while(e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      connection.setProperty(key, (String) properties.get(key));
    }
  }

  //-------------------------------------------------------------------------------------------------
  /**
   * <p>Sweep timer</p>
   */
  class SweepTimer extends Timer
  {
    private SweepTask task = new SweepTask();

    /**
     * <p>Constructs the instance.</p>
     */
    public SweepTimer()
    {
    }

    /**
     * Starts
     *
     * @param delay  The delay
     * @param period The period
     */
    public void start(long delay, long period)
    {
      // First run after delay, then every period ms (3000 from lookup).
      schedule(task, delay, period);
    }

    /**
     * Stops all
     */
    public void stopAll()
    {
      // Cancels the task and the timer thread. This timer cannot be started again.
      task.cancel();
      cancel();
    }

    //-------------------------------------------------------------------------------------------------
    /**
     * <p>Sweep task</p>
     */
    class SweepTask extends TimerTask
    {
      /**
       * Runs
       */
      @Override
      public void run()
      {
        evictIdle();
      }
    }
  }
}
