package LanneTro;

/**
 * An AEAD cipher: after the final block, getBytes gives the authentication tag.
 */
public interface BinaryPayload
{
  public byte[] getBytes();
}
