package LanneTro;

/**
 * A transform of an AEAD cipher: the authentication tag is read after encryption and given
 * before decryption.
 */
public interface AeadTransform extends BlockTransform
{
	public byte[] getTag();

	public void setTag(byte[] tag);
}
