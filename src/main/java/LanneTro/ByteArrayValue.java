package LanneTro;

/**
 *  Signifies that an interface can be backed by an array of bytes.
 */
public interface ByteArrayValue extends BlockCipher3 {

  /**
   *  Used to obtain the byte array based value.
   */
  public byte[] getBytes();

  /**
   *  Used to set the byte array based value.
   */
  public void setBytes(byte[] buf);

} // end ByteArrayValue
