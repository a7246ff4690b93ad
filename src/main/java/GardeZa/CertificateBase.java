package GardeZa;

/**
 * Base of the small value classes that copy themselves with clone().
 */
public abstract class CertificateBase implements Cloneable
{
    protected static final byte[] EMPTY_BYTES = new byte[0];

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
