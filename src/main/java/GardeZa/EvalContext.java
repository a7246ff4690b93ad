package GardeZa;

/**
 * A pooled data connection: its state, the time it expires when idle and the key it is pooled
 * under.
 */
public class EvalContext extends StateCommand {

    public EvalContext(String name) {
        super(name);
    }

    public long getExpiration() { return getValue(); }

    public void setExpiration(long expiration) { setValue(expiration); }

    public String getPoolKey() { return getText(); }

    public void setPoolKey(String key) { setText(key); }

    public ConnectionProperties getSession() { return getProvider(); }
}
