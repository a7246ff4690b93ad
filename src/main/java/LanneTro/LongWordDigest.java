package LanneTro;

/** Digest over 64-bit words with a 256-bit output and its own initial hash values. */
public class LongWordDigest
    extends Sha2Base
{
    public LongWordDigest()
    {
        digestBits = 256;
        try { d(); }
        catch(Exception ex) { }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        LongWordDigest copy = new LongWordDigest();
        copyState(copy);
        return copy;
    }

    @Override
    public void d() throws CryptoException3
    {
        super.d();
        // Initial hash values
        words[0] = 2463787394917988140L;
        words[1] = -6965556091613846334L;
        words[2] = 2563595384472711505L;
        words[3] = -7622211418569250115L;
        words[4] = -7626776825740460061L;
        words[5] = -4729309413028513390L;
        words[6] = 3098927326965381290L;
        words[7] = 1060366662362279074L;
    }


}
