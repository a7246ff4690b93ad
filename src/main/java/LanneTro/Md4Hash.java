package LanneTro;

/**
 * MD4 under HashAlgorithm: the hashing is done by Md4Digest, the MD4 of DigestBase.
 */
class Md4Hash extends HashAlgorithm {
    private Md4Digest md4 = new Md4Digest();

    public Md4Hash() {
        // The digest length in bits, as Md5Digest4 keeps it.
        position = 128;
    }

    @Override
    public void reset() {
        md4.reset();
    }

    @Override
    protected void update(byte[] message, int offset, int length) {
        md4.update(message, offset, length);
    }

    @Override
    protected byte[] computeDigest() {
        return md4.finish();
    }
}
