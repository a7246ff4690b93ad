/*
 * Stores a position that setPosition checks against the frames ranges through CryptoUtils3 before
 * assigning; setSecurityLevel delegates.
 */
package GardeZa;

public abstract class AbstractBuffer {
  protected int position;
  protected KeySizeRange[] frames;

  public void setPosition(int p) throws ConfigException {
    if (!CryptoUtils3.isValidKeySize(frames, p))
      CryptoUtils3.throwInvalidKeySize(frames);
    position = p;
  }

  public void setSecurityLevel(int p) throws ConfigException { setPosition(p); }
}
