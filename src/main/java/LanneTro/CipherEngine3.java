package LanneTro;

/**
 * A transform of an AEAD algorithm: it encrypts or decrypts as a BlockTransform2 and gives the
 * authentication tag through getBytes.
 */
public interface CipherEngine3 extends BlockTransform2, BinaryPayload
{
}
