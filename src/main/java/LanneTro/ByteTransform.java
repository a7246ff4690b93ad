/*
 * Routes the inherited encrypt and decrypt calls to the abstract encode and decode methods, one
 * buffer per call.
 */
package LanneTro;

public abstract class ByteTransform extends ByteCipher
{
    public abstract void encode(byte [] buffer);

    public abstract void decode(byte [] buffer);

    public void encrypt(byte [] buffer) { encode(buffer); }

    public void decrypt(byte [] buffer) { decode(buffer); }
}
