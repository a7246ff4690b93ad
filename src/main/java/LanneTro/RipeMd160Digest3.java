package LanneTro;

public class RipeMd160Digest3 extends HmacBase
{
    public RipeMd160Digest3() throws ProcessingException
    {
        // The no-argument form passes a null key to the base class.
        this(null);
    }

    public RipeMd160Digest3(byte[] key) throws ProcessingException
    {
        super("RIPEMD160", key);
    }

    /** The hash comes from Bouncy Castle, as the JDK has no RIPEMD160. */
    @Override
    protected HashAlgorithm createDigest(String algorithm) throws ProcessingException
    {
        // The algorithm argument is ignored; RIPEMD-160 is always used.
        return new Ripemd160HashAlgorithm();
    }
}
