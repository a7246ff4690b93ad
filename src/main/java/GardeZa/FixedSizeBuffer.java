/*
 * Wraps CipherStream4 with a fixed third constructor argument of 10, and exposes its cipher mode,
 * padding mode, encrypt and decrypt calls under shorter names that pass arguments straight
 * through.
 */
package GardeZa;

public class FixedSizeBuffer extends CipherStream4 {

public FixedSizeBuffer(Object b, Object lock) {
	super(b, lock, 10);
}

public int getMode() { return getCipherMode(); }

public void setMode(int value) { setCipherMode(value); }

public int getPadding() { return getPaddingMode(); }

public void setPadding(int value) { setPaddingMode(value); }

public byte[] encryptBlock(byte[] data, boolean complete) { return encrypt(data, complete); }

public byte[] decryptBlock(byte[] data, boolean complete) { return decrypt(data, complete); }

}
