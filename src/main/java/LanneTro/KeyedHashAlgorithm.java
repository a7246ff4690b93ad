package LanneTro;

abstract class KeyedHashAlgorithm extends DigestBase {

    protected byte[] bytes;

    KeyedHashAlgorithm() {
        this.bytes = new byte[0];
    }

	public void setBytes(byte[] bytes) throws CryptoException3 {
        // Stores a copy of the array, so later changes by the caller do not affect the held bytes.
        this.bytes = bytes.clone();
    }
}
