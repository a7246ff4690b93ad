/*
 * Declares the abstract operations a concrete codec must supply: joining and splitting byte
 * fragments, and reading and writing ElGamalKey2 messages, each of which may throw
 * CryptoException2.
 */
package LanneTro;

public abstract class AbstractCodec extends CursorBase {
    public abstract byte[] joinFragments(byte[][] params) throws CryptoException2;

    public abstract byte[][] splitFragments(byte[] data) throws CryptoException2;

    public abstract ElGamalKey2 readMessage(boolean includeBlock) throws CryptoException2;

    public abstract void writeMessage(ElGamalKey2 message) throws CryptoException2;
}
