package LanneTro;

/**
 * Transforms a buffer in place in either direction.
 */
public abstract class ByteTransform
{
    public abstract void encode(byte [] buffer);

    public abstract void decode(byte [] buffer);
}
