package LanneTro;

/**
 *  Signifies that an interface can be backed by an array of bytes: the AEAD transforms' tag.
 */
public interface ByteArrayValue extends AeadTransform {

  /**
   *  Used to obtain the byte array based value.
   */
  public byte[] getBytes();

  /**
   *  Used to set the byte array based value.
   */
  public void setBytes(byte[] buf);

  default byte[] getTag() { return getBytes(); }
  default void setTag(byte[] tag) { setBytes(tag); }

} // end ByteArrayValue
