package LanneTro;

import java.util.Hashtable;

public class RedisDataProvider extends ProviderBase
{

    /** The session of this provider: its parameter source, a ConnectionHandle of the request. */
    public TokenStore getContext() { return getParams(); }

    /**
     * All four getters return the same getParams() object.
     */
    public TokenStore getHandle() { return getParams(); }

    public TokenStore getConnectionHandle() { return getParams(); }

    public TokenStore createSession() { return getParams(); }

    /**
     * clear and reload both only call reset.
     */
    public void clear() { reset(); }

    public void reload() { reset(); }

    /**
     * Binders and accessors both go through addAttributes.
     */
    public void setBinders(CipherSpecBase[] binders) { addAttributes(binders); }

    public void setAccessors(CipherSpecBase[] accessors) { addAttributes(accessors); }

    public void addCollector(RowCollector collector) { setRootCallback(collector); }

    public void execute(ProcedureCall cp) throws FunctionException { runProcedure(cp); }

    /** The request's inputs ("@x-http-method" and the like), replacing the ones set before. */
    public void setOptions(Hashtable options) throws FunctionException { executeWithMap(options); }

    /**
     * Empty, so calling it has no effect.
     */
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

    /**
     * Neither writes nor deletes are supported.
     */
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
