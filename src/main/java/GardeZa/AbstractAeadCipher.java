/*
 * Base for authenticated ciphers that routes the BlockCipher2 encryptor and decryptor hooks to two
 * engine factories that subclasses implement. Every encrypting path ends in initEngine with key,
 * nonce and the iv field. Every decrypting path ends in initEngineWithAad, which also receives the
 * associatedData field. getEncryptor first creates a key when none is set, while getDecryptor uses
 * whatever key is present. A tag length is accepted only when it falls inside the ranges a
 * subclass puts in tagLengthRanges.
 */
package GardeZa;

public abstract class AbstractAeadCipher extends BlockCipher2 {
    private int tagLength;

    private byte[] iv = new byte[0];

    protected byte[] associatedData = new byte[0];

    public int getTagLength() {
        return this.tagLength;
    }

    public void setTagLength(int value) throws CryptoException3 {
        if (!isValidTagLength(value))
            throw new CryptoException3("Tag length is not valid.");
        this.tagLength = value;
    }

    /**
     * A subclass must fill this before setTagLength is called, because isValidTagLength walks this
     * array.
     */
    protected KeySizeRange[] tagLengthRanges = null;

    protected int macSize;

    @Override
    public void setNonce(byte[] input) {
        // Stores a copy, so later changes to the caller's array do not alter the nonce.
        this.nonce = input.clone();
    }

    public RawKeyBytes initEncrypt(byte[] key, byte[] nonce, byte[] aad) throws CryptoException3 {
        return initEngine(key, nonce, aad);
    }

    public abstract RawKeyBytes initEngine(byte[] key, byte[] nonce, byte[] aad) throws CryptoException3;

    public RawKeyBytes initDecrypt(byte[] key, byte[] nonce, byte[] tag) throws CryptoException3 {
        return initEngineWithAad(key, nonce, tag, this.associatedData);
    }

    public abstract RawKeyBytes initEngineWithAad(byte[] key, byte[] nonce, byte[] tag, byte[] aad) throws CryptoException3;

    @Override
    public BlockTransform2 getEncryptor() throws CryptoException3 {
        if (this.key == null) generateKey();
        return initEncrypt(this.key, this.nonce, this.iv);
    }

    @Override
    public BlockTransform2 getDecryptor() throws CryptoException3 {
        return initDecrypt(this.key, this.nonce, this.iv);
    }

    @Override
    public BlockTransform2 createEncryptor(byte[] key, byte[] nonce) throws CryptoException3 {
        return initEngine(key, nonce, this.iv);
    }

    @Override
    public BlockTransform2 createDecryptor(byte[] key, byte[] nonce) throws CryptoException3 {
        return initEngineWithAad(key, nonce, this.iv, this.associatedData);
    }

    private boolean isValidTagLength(int val) {
        // Each range is enumerated from min to max in steps of step, and only an exact hit is
        // accepted. For example, a range 96..128 with step 8 accepts 96, 104, 112, 120 and 128,
        // but rejects 100.
        for (int i = 0; i < this.tagLengthRanges.length; i++) {
            KeySizeRange ksr = this.tagLengthRanges[i];
            for (int k = ksr.getMin(); k <= ksr.getMax(); k += ksr.getStep())
                if (k == val)
                    return true;
        }
        return false;
    }
}
