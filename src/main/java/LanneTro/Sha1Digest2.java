/*
 * A SHA1-based Mac whose init and updateFinal are short aliases for the base class's initialize
 * and transformFinalBlock.
 */
package LanneTro;

public class Sha1Digest2 extends Mac
{
    public Sha1Digest2() throws QueryException
    {
        // The no-argument form passes a null key.
        this(null);
    }

    public Sha1Digest2(byte[] key) throws QueryException
    {
        super("SHA1", key);
    }

    public void init() { initialize(); }

    public byte[] updateFinal(byte[] input, int offset, int length) { return transformFinalBlock(input, offset, length); }
}
