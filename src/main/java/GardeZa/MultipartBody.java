package GardeZa;

/**
 * The multipart body of a request, under the names the requests use; MimeDocument builds it.
 */
public class MultipartBody extends MimeDocument
{
    public MultipartBody(Object listener, Object cfg)
    {
        super(listener, cfg);
    }

    /** Runs a document action: 3 writes the file, 4 the bytes, 5 clears. */
    public void setState(int actionCode) throws ApiException
    {
        runAction(actionCode);
    }

    public void clear()
    {
        clearParts();
    }

    public void setLimit(int maxParts)
    {
        setMaxParts(maxParts);
    }

    public void release() throws ApiException
    {
        reset();
    }

    public byte[] getBody()
    {
        return getBytes();
    }
}
