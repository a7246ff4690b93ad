/*
 * Asymmetric algorithm whose subclasses open a stream chosen by a flag.
 */
package GardeZa;

public abstract class ResultProvider extends AsymmetricAlgorithm {
  public abstract EncryptedKeyParts openStream(boolean flag) throws CryptoException3;
}
