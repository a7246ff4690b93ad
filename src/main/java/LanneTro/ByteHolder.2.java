package LanneTro;

abstract class ByteHolder extends DigestBase {

    protected byte[] bytes;

    ByteHolder() {
        this.bytes = new byte[0];
    }

    @Override
	public void setBytes(byte[] bytes) throws CryptoException3 {
        // Stores a copy of the array, so later changes by the caller do not affect the held bytes.
        this.bytes = bytes.clone();
    }
}
