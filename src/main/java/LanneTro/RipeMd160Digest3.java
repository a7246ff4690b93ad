package LanneTro;

public class RipeMd160Digest3 extends HmacBase
{
    public RipeMd160Digest3() throws ProcessingException
    {
        this(null);
    }

    public RipeMd160Digest3(byte[] key) throws ProcessingException
    {
        super("RIPEMD160", key);
    }
}
