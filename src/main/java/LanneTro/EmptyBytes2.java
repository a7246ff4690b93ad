package LanneTro;

/**
 * The empty byte array that buffers and codecs start from.
 */
public class EmptyBytes2 {
  public static final byte[] EMPTY_BYTES = new byte[0];
}
