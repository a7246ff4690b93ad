package LanneTro;

/**
 * Adds no behaviour of its own; both constructors pass the values straight to Iterator3.
 */
public class DefaultCallbackBase extends Iterator3
{
    /**
     * Creates an instance without values.
     */
    public DefaultCallbackBase()
    {
        this(null);
    }


    /**
     * Creates an instance over the given values.
     */
    public DefaultCallbackBase(ReadableItem vals)
    {
		super(vals);
    }
}
