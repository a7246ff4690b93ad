package LanneTro;

/**
 * An SSH encoder for an Ed25519 or Ed448 key.
 */
class EdKeyPairEncoder extends EdDsaKey2
{
	/**
	 * Construct an encoder from the specified buffer.
	 * <p>
	 * @param buffer The buffer with the field data.
	 * @param keyFormat	 The algorithm associated with the key data.
	 */
	public EdKeyPairEncoder(PacketBuffer buffer, String keyFormat) 
	{
		// 3 is the size that writeAlgorithmName maps to ssh-ed25519.
		this(buffer, 3, keyFormat);
	}

    /**
	 * Constructs an encoder from the bytes read from a PacketBuffer.
	 *
	 * @param buffer
	 *            the SSH portion we are going to process
	 * @param keySize
	 *            the key size to use.
	 * @param keyFormat
     *             The key format of the key.
	 */
	public EdKeyPairEncoder(PacketBuffer buffer, int keySize, String keyFormat) 
	{
        super(keySize, buffer.readLengthPrefixedBytes(), null, "", keyFormat);
		
	}

	/**
	 * Writes the algorithm name and the key bytes to a packet.
	 * 
	 * @param x
	 *            the key to be encoded
	 * @param ps
	 *            the stream to construct the packet in
	 */
	public static void writeAlgorithmName(KeyBundle2 x, PacketBuffer ps) 
	{
		// A null key or stream writes nothing, not even the name.
		if (x == null || ps == null) 
		{
			return;
		}

		switch (x.length) 
		{
			case 3:
				ps.writeString("ssh-ed25519");
				break;
			// Any length other than 3 is written as ssh-ed448.
			default:
				ps.writeString("ssh-ed448");
				break;
		}

        ps.writeLengthPrefixed(x.saltF);

	}

}
