/*
 * Abstract pair of operations that encrypt or decrypt one given byte array.
 */
package LanneTro;

public abstract class CipherTransform {

	public abstract void encrypt(byte[] data);
	public abstract void decrypt(byte[] data);

}
