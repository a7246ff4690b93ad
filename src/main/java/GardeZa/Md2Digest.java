package GardeZa;

/**
 * MD2, the digest of the "md2" name and of the md2WithRSAEncryption signature, computed by the
 * JDK's java.security.MessageDigest.
 */
class Md2Digest extends MessageDigestAlgorithm {
    public Md2Digest() throws CryptoException {
        super("MD2");
    }
}
