package LanneTro;

/**
 * Base of the small value classes that copy themselves with clone().
 */
public abstract class CertificateBase implements Cloneable
{
    /** An empty byte array, shared by the entries that hold no data yet. */
    protected static final byte[] DEFAULT_DATA = new byte[0];

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
