package GardeZa;

class Md5KeyDecoder extends Hmac {
    public Md5KeyDecoder(byte[] key) throws CipherException3 {
        super("MD5", key);
    }

    @Override
    protected DigestBase createDigest(String digestName) throws CipherException3 {
        return CryptoUtils2.getStreamCipher(digestName);
    }
}
