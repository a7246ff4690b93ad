package LanneTro;

public class BoundedWrapper extends Schema {
  /**
   * Create a new object with the kind 3.
   */
  public BoundedWrapper(Object owner, Object b) {
    // Kind 3 is fixed for this type.
    super(owner, b, 3);
  }

  /** Raised by the owner while it sets the defaults. */
  public boolean initializing = false;

  public int getMode() { return getCipherMode(); }

  public void setMode(int mode) { setCipherMode(mode); }

  public byte[] getIv() { return getIV(); }

  public void setIv(byte[] value) { setIV(value); }

  public String getPassword() { return getKeyPassword(); }

  public void setPassword(String value) { setKeyPassword(value); }
}
