/*
 * Abstract cipher: subclasses encrypt and decrypt byte arrays, create a key from a flag, and take
 * one through setKey.
 */
package LanneTro;

public abstract class SymmetricCipher4 extends CursorBase {
   public abstract byte[] encrypt(byte[] data) throws CryptoException2;

   public abstract byte[] decrypt(byte[] data) throws CryptoException2;

   public abstract RsaKey3 generateKey(boolean flag) throws CryptoException2;

   public abstract void setKey(RsaKey3 key) throws CryptoException2;
}
