package LanneTro;

import java.util.Hashtable;

/**
 * Static, provider-wide tables: the capability settings of the Redis provider, and classes
 * registered by name for the class resolver.
 */
public class ClassCache
{
    public static final Hashtable<String, Class> cache = new Hashtable<String, Class>();

    // The entity classes of the queries, by query id.
    public static final Hashtable<String, Class> entityDefinitions = new Hashtable<String, Class>();

    public static final CapabilitySettings config = new CapabilitySettings();

    // Other names under which callers read the same settings.
    public static final CapabilitySettings settings = config;
    public static final CapabilitySettings current = config;
    public static final CapabilitySettings instance = config;
    public static final CapabilitySettings defaults = config;
    public static final CapabilitySettings c = config;

    /**
     * The data provider for a connection kind: the Redis data source, or an instance of the class
     * the tag names, with the SQL engine over it for enhanced SQL.
     */
    public static Connection3 create(ClassTag tag) throws Exception
    {
        Connection3 provider = (tag.javaType != null) ? (Connection3) tag.javaType.newInstance() : new RedisDataSource();
        // Enhanced SQL runs the engine over the source, with the alias and function layer on top.
        if (tag.ordinal == ClassTag.KIND_SINGLE)
            provider = new DelegatingStatement(new DelegatingExecModel(provider));
        return provider;
    }

    static
    {
        config.set(ConfigKey.AllowListExtraColumns, Boolean.TRUE);
        // The Redis statement handlers run no merge from a staged "#TEMP" table, so changes by key
        // go row by row.
        config.set(ConfigKey.IsBulkModeSupport, Boolean.FALSE);
        config.set(ConfigKey.BatchOperationMode, "General");
        config.set(ConfigKey.DDLCapabilities, new String[0]);
        // The statements the Redis statement handler carries out.
        config.set(ConfigKey.DMLCapabilities, new String[] { "INSERT", "UPDATE", "DELETE" });
        // Set last: the checker reads the settings above when it is built.
        config.set(ConfigKey.QueryEvaluation, new SqlCapabilityChecker());
    }
}
