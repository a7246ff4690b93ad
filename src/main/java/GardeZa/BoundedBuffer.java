/*
 * Thin wrapper over CipherStream4, built with the extra argument 5 and a 128 key size; every
 * public method forwards directly to the matching inherited cipher-mode, encrypt, decrypt or
 * stream setter.
 */
package GardeZa;

public class BoundedBuffer extends CipherStream4 {

    public BoundedBuffer(Object k1, Object k2) {
        super(k1, k2, 5);
        setKeySize(128);
    }

    public int getMode() { return getCipherMode(); }

    public void setMode(int value) { setCipherMode(value); }

    public byte[] encryptBlock(byte[] data, boolean finish) { return encrypt(data, finish); }

    public byte[] decryptBlock(byte[] data, boolean finish) { return decrypt(data, finish); }

    public void setInput(java.io.InputStream value) { setInputStream(value); }

    public void setOutput(java.io.OutputStream value) { setOutputStream(value); }
}
