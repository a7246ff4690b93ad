package GardeZa;

/**
 * The multipart form body of a request, under the names the form requests use.
 */
public class MultipartEngine extends MultipartBody
{
    public MultipartEngine(Object listener, Object cfg)
    {
        super(listener, cfg);
    }

    public void close() throws ApiException
    {
        reset();
    }

    /** Whether a blank line is written before the first boundary. */
    public void setFlagEnabled(boolean value)
    {
        setWritePreamble(value);
    }

    /** Reads or sets the configuration value named by the option. */
    public String resolveOption(ConfigEntry option) throws ApiException
    {
        return getOrSetProperty(option);
    }
}
