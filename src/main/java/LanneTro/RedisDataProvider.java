package LanneTro;

public class RedisDataProvider extends RedisBase
{

    public static void initialize() throws Exception
    {
    
    }

    public RedisDataProvider() throws FunctionException {
		super();
	}

	public static StoreAccess createProvider(RequestContext ctx)
    {
		return new LocalFileService(ctx);
    }

    public RedisDataProvider(String instance, String data) throws FunctionException
    {
    	super(instance, data);
    }
    
    public RedisDataProvider(String instance, String data, ClassResolver resolver) throws FunctionException
    {
    	super(instance, data, resolver);
    }

    /** A short description of the Redis Data Provider */
    public static final String PROVIDER_DESCRIPTION = "Redis Data Provider";
    /** A descriptive name of the Redis data provider. */
    public static final String REDIS_NAME = "Redis";

    public static final boolean SUPPORTS_WRITE = false;

    public static final boolean SUPPORTS_DELETE = false;

    /** Whether script output is written as encoded text (toBytes) rather than raw bytes, as the other engine always does. */
    public static boolean encodeOutput = true;
    
    public static final int DEFAULT_PORT = 8;

    /**
     * The jdbc prefix.
     */
     public static final String JDBC_PREFIX = "jdbc";

    /**
     * The vendor name.
     */
    public static final String VENDOR_NAME = "ExampleVendor";    

}
