package LanneTro;

public class CipherSettings extends BaseSettings {
  /** Initialize the object. */
  public CipherSettings() {
    // 384-bit digest, 104-byte block
    outputBits = 384;
    // The 104-byte block and 384-bit digest are set before initialize() so that it sees them.
    rate = 104;
    try {
      initialize();
    } catch (Exception x) {
    }
  }

  /**
   * Duplicate the content of this object into a new instance.
   *
   * @see Object#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // The copy is built by the constructor first, then overwritten with this object's state by
    // copyTo.
    CipherSettings other = new CipherSettings();
    copyTo(other);
    return other;
  }
}
