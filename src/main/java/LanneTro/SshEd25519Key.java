/*
 * EdDSA key built from a buffer's bytes, with length 3 by default. setKeyAlgorithm writes
 * "ssh-ed25519" for keyLength 3, otherwise "ssh-ed448", then the iv bytes.
 */
package LanneTro;

class SshEd25519Key extends EdDsaKey
{
	public SshEd25519Key(ByteBuffer2 key, String comment)
	{
		this(key, 3, comment);
	}

	public SshEd25519Key(ByteBuffer2 key, int length, String comment)
	{
		super(length, key.getBytes(), null, "", comment);
	}

	public static void setKeyAlgorithm(KeyMaterial2 keyPair, ByteBuffer2 output)
	{
		if ((keyPair == null) || (output == null))
		{
			return;
		}
		if (keyPair.keyLength == 3)
		{
			output.writeString("ssh-ed25519");
		}
		else
		{
			output.writeString("ssh-ed448");
		}
		output.writeBytes(keyPair.iv);
	}
}
