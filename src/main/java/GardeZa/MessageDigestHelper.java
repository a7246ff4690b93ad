/*
 * Hashes data either in one call through BinaryCodec or incrementally through a HashAlgorithm
 * engine, turning each CryptoException from the engine into an unchecked CodedException2.
 */
package GardeZa;

public class MessageDigestHelper
{
    HashAlgorithm engine;
    
    public static byte[] computeDigest(String algorithm, final byte[] array) throws CryptoException {
        // A null or empty algorithm name yields null, not an error.
        if (algorithm == null || algorithm.length() <= 0) {
            return null;
        }
        // Upper-casing first lets the FIPS check catch names such as "md5" as well as "MD5".
        algorithm = algorithm.toUpperCase();
        if (SecurityConfig.fipsCompliant && algorithm.startsWith("MD")) {
            throw new CryptoException("Hash algorithm \"" + algorithm + "\" is not supported in FIPS compliance mode.");
        }
        return BinaryCodec.transform(algorithm, array);
    }
    
    public MessageDigestHelper(final String s) throws CryptoException {
        this.engine = null;
        this.engine = BinaryCodec.getCipher(s);
        this.reset();
    }
    
    public void reset() {
        try {
            this.engine.reset();
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
    }
    
    public void update(final byte[] array) {
        try {
            this.engine.updateTo(array, 0, array.length, array, 0);
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
    }
    
    /**
     * n is the start offset and n2 the number of bytes to hash.
     */
    public void updateRange(final byte[] array, final int n, final int n2) {
        try {
            this.engine.updateTo(array, n, n2, array, 0);
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
    }
    
    public byte[] finish() {
        try {
            // An empty final digestRange call completes the hash before getDigestValue reads it.
            this.engine.digestRange(new byte[0], 0, 0);
            return this.engine.getDigestValue();
        }
        catch (CryptoException ex) {
            throw new CodedException2(ex);
        }
    }
}
