package LanneTro;

import java.util.Hashtable;

/**
 * Holds the information for a connection cache entry.
 */
public class SessionInfo
{
    /**
     * Instantiate a cache entry.
     * @param chain the connection.
     * @param key the key identifying this entry.
     * @param params the parameters of the entry.
     * @param alias the alias.
     * @param attributes the attributes.
     * @param password the password.
     * @param timestamp the timestamp for the cache entry.
     * @param id the id of the entry.
     */
    public SessionInfo(
        Connection3 chain, SqlStatement key, ParameterList params, String alias,
        Hashtable attributes, String password, long timestamp, String id)
    {
        // Every field is stored as given; no value is checked or copied.
        this.chain = chain;
        this.key = key;
        this.params = params;
        this.alias = alias;
        // The Hashtable is shared by reference, so later changes are seen by callers.
        this.attributes = attributes;
        // The password is held as a plain String for the life of the entry.
        this.password = password;
        // The caller chooses the units and meaning of the timestamp; nothing here reads it.
        this.timestamp = timestamp;
        this.id = id;
    }

    /**
     * Get the connection.
     * @return The connection.
     */
    public Connection3 getChain()
    {
        // No setters exist, so the references are fixed once the entry is built.
        return chain;
    }

    /**
     * Get the key.
     * @return The key.
     */
    public SqlStatement getKey()
    {
        return key;
    }

    /**
     * Get the parameters.
     * @return The parameters.
     */
    public ParameterList getParams()
    {
        return params;
    }

    /**
     * Get the alias.
     * @return The alias.
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * Get the attributes.
     * @return The attributes.
     */
    public Hashtable getAttributes()
    {
        // The live table is returned, not a copy.
        return attributes;
    }

    /**
     * Get the password.
     * @return The password.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Get the timestamp.
     * @return The timestamp.
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Get the id.
     * @return The id.
     */
    public String getId()
    {
        return id;
    }

    // The connection.
    private Connection3 chain;

    // The key.
    private SqlStatement key;

    // The parameters.
    private ParameterList params;

    // The alias.
    private String alias;

    // The attributes.
    private Hashtable attributes;

    // The password.
    private String password;

    // The timestamp.
    private long timestamp;

    // The id.
    private String id;
}
