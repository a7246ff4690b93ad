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
}
