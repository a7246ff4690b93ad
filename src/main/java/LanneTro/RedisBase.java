package LanneTro;

/**
 * Base of the script loader of the Redis provider: it keeps the instance name, the folder searched
 * for native libraries and the resolver that finds and creates the classes scripts name.
 */
public abstract class RedisBase
{
    protected String instance;
    protected String data;
    protected ClassResolver resolver;

    protected RedisBase() throws FunctionException
    {
        this(null, null, null);
    }

    protected RedisBase(String instance, String data) throws FunctionException
    {
        this(instance, data, null);
    }

    protected RedisBase(String instance, String data, ClassResolver resolver) throws FunctionException
    {
        this.instance = instance;
        this.data = data;
        this.resolver = resolver;
    }
}
