package LanneTro;

/**
 * The TLS 1.0 pseudo-random function (P_MD5 xor P_SHA-1) of Hkdf for the EC key code, whose
 * calls report failures as CryptoException2.
 */
class TlsPrf
{
    /**
     * Expands the secret and the seed (with the label in front) into size bytes.
     */
    static byte[] compute(byte[] secret, byte[] seed, int size) throws CryptoException2
    {
        try
        {
            return Hkdf.deriveKey(secret, seed, size);
        }
        catch (ProcessingException e)
        {
            throw new CryptoException2(e.getMessage());
        }
    }
}
