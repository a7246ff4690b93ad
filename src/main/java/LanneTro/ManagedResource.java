package LanneTro;

/**
 * A pooled Redis connection: its state (0 idle, 1 active, 2 closed), the time it expires when
 * idle and the key it is pooled under.
 */
public class ManagedResource extends RedisConnection2
{
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_CLOSED = 2;

    private int state = STATE_IDLE;
    private long timestamp = 0L;
    private String poolKey = null;

    public ManagedResource(String name)
    {
        super(name);
    }

    @Override
    public ConnectionFactory createMetadataProvider()
    {
        return new StatementFactory();
    }

    public int getState() { return this.state; }

    public void setState(int state) { this.state = state; }

    /**
     * The time, in milliseconds, at which the connection expires when idle.
     */
    public long getTimestamp() { return this.timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getPoolKey() { return this.poolKey; }

    public void setPoolKey(String poolKey) { this.poolKey = poolKey; }

    public Connection3 getSession() { return getConnection(); }

    /**
     * The state is set to closed before the base close runs, so it stays closed even if that
     * close throws.
     */
    @Override
    public void close() throws FunctionException
    {
        this.state = STATE_CLOSED;
        super.close();
    }
}
