package GardeZa;

/**
 * Base of the certificate components: SecurityConfig's shared state, with each configuration
 * setting handed to getProperty, which a component overrides for its own names and passes the
 * others back to.
 */
public class ByteDefaults extends SecurityConfig
{
    public final static byte[] EMPTY_BYTES = emptyBytes;
    public final static byte[] DEFAULT_BYTES = emptyBytes;

    protected ByteDefaults(Object syncObject)
    {
        super(syncObject);
    }

    @Override
    protected String handleConfigProperty(KeyValueOption option) throws CodedException2
    {
        return getProperty(option);
    }

    /**
     * The settings every component knows; a component overrides this for its own names.
     */
    protected String getProperty(KeyValueOption option) throws CodedException2
    {
        return super.handleConfigProperty(option);
    }
}
