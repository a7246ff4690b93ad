/*
 * An Hmac built with the "MD5" digest name, whose digest comes from BinaryCodec.getStreamCipher.
 */
package GardeZa;

class Md5KeyDecoder extends Hmac {
    public Md5KeyDecoder(byte[] key) throws CryptoException {
        super("MD5", key);
    }

    @Override
    protected HashAlgorithm createDigest(String digestName) throws CryptoException {
        return BinaryCodec.getStreamCipher(digestName);
    }
}
