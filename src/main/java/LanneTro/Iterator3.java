package LanneTro;

/**
 * Holds the handler that receives streamed results; a subclass hands its results to it.
 */
public class Iterator3
{
    protected ReadableItem handler;

    public Iterator3(ReadableItem handler)
    {
        this.handler = handler;
    }
}
