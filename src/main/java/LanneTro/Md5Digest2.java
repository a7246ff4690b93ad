/*
 * A Mac fixed to the algorithm name "MD5" with a caller-supplied key, whose digest objects are
 * created by CryptoUtils2.createMac.
 */
package LanneTro;

/**
 * Digest with MD5 algorithm
 */
class Md5Digest2 extends Mac {

    public Md5Digest2(byte[] key) throws QueryException {
        super("MD5", key);
    }

    @Override
    protected Digest3 createDigest (String algorithm) throws QueryException {
        return CryptoUtils2.createMac(algorithm);
    }
}
