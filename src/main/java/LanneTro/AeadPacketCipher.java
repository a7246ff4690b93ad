package LanneTro;

/**
 * Encrypts or decrypts packets with an AEAD cipher.
 *
 */
class AeadPacketCipher implements BlockTransform
{
	private AeadCipher cipher = null;
	private boolean encrypt = false;
	private byte[] buffer = null;

	/**
	 * Constructs.
	 * @param key The encryption/decryption key.
	 * @param iv The initialization vector.
	 * @param tagLength The authentication tag length in bits.
	 * @param encrypt True for encryption, false for decryption.
	 */
	public AeadPacketCipher(byte[] key, byte[] iv, int tagLength, boolean encrypt)
	{
		try
		{
			cipher = AeadCipher.getDefault();
			cipher.setIv(key);
			cipher.setKey(iv);
			cipher.setTagLength(tagLength);
		}
		catch(ProcessingException e)
		{
		}
		this.encrypt = encrypt;
	}

	public int processChunk(byte[] iv, byte[] data, int inOff, int inLen, byte[] dst, int outOff) throws Exception
	{
		if(buffer == null)
		{
			if(inLen < 4)
				return 0;

			int packetLength = expectedPacketLength(data, inOff, inLen);
			if(packetLength < 0)
				throw new ConfigException(1014, "Invalid packet.");
			if(inLen < packetLength)
				return 0;

			buffer = new byte[packetLength];
		}

		if(inLen >= buffer.length)
		{
			try
			{
				System.arraycopy(data, inOff, buffer, 0, buffer.length);
				transformPacket(iv, buffer, dst, outOff);
			}
			catch(Exception e)
			{
				String msg = "Packet " + (encrypt ? "encryption" : "decryption") + " failed: " + ConfigException.messageOf(e);
				throw new ConfigException(1015, msg);
			}

			int bytesUsed = buffer.length;
			buffer = null;
			return bytesUsed;
		}

		return 0;
	}

	private void transformPacket(byte[] iv, byte[] data, byte[] dst, int outOff) throws Exception
	{
		int len = data.length;

		//First 4 bytes deliver the packet size and hence are treated as additional associated data.
		byte[] lpref = new byte[4];
		System.arraycopy(data, 0, lpref, 0, lpref.length);
		int contentsLen = StringUtil3.readInt(lpref, 0, lpref.length);
		if (contentsLen%16!=0)
			throw new ConfigException(1014, "Invalid packet.");
		
		System.arraycopy(data, 0, dst, outOff, 4);
		outOff += 4;

		int taglen = cipher.getTagLength() / 8;
		BinaryValue2 transform = null;

		// AeadCipher's nonce slot carries the associated data and its associatedData slot the
		// expected tag, as AesGcmCipher's engines take them.
		if(encrypt)
		{
			cipher.setNonce(lpref);
			cipher.setKey(iv);
			transform = (BinaryValue2)cipher.createEncryptor();
		}
		else
		{
			cipher.setNonce(lpref);
			cipher.setKey(iv);

			byte[] tag = new byte[taglen];
			System.arraycopy(data, len - taglen, tag, 0, taglen);

			cipher.setAssociatedData(tag);
			transform = (BinaryValue2)cipher.createDecryptor();
		}

		if (4+contentsLen+taglen!=len)
			throw new ConfigException(1014, "Invalid packet.");

		byte[] padded = transform.process(data, 4, len - 4 - taglen);
		System.arraycopy(padded, 0, dst, outOff, padded.length);
		if(encrypt)
		{
			byte[] mac = transform.getBytes();
			System.arraycopy(mac, 0, dst, outOff + padded.length, mac.length);
		}

		SshTransport.incrementCounter(iv);
	}

	private int expectedPacketLength(byte[] data, int off, int len)
	{
		int contentsLen = StringUtil3.readInt(data, off, 4);
		int taglen = cipher.getTagLength() / 8;
		if (contentsLen < 0 || taglen < 0 || contentsLen > Integer.MAX_VALUE - 4 - taglen)
			return -1;
        return 4 + contentsLen + taglen;
	}

	public int getInputSize()
	{
		return 16;
	}

	public int getOutputSize()
	{
		return 16;
	}

	public int processInto(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws Exception
	{
		return 0;
	}

	public byte[] process(byte[] in, int inOfs, int inLen) throws Exception
	{
		return null;
	}
}
