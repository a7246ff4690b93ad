/*
 * Exposes the inherited cipher mode, IV and output bytes through shorter accessors; construction
 * passes 6 to the base schema and sets a 2048 key size.
 */
package LanneTro;

public class BufferSpec extends Schema {

  public BufferSpec(Object name, Object defValue) {
    super(name, defValue, 6);
    setKeySize(2048);
  }

  /** Raised by the owner while it sets the defaults. */
  public boolean initializing = false;

  public int getMode() { return getCipherMode(); }

  public void setMode(int mode) { setCipherMode(mode); }

  public byte[] getIv() { return getIV(); }

  public void setIv(byte[] value) { setIV(value); }

  public byte[] getOutput() { return getOutputBytes(); }
}
