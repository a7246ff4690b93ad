package LanneTro;

import java.io.IOException;

/**
 * Writes WinZip AES data: salt and password verifier first, then CTR-encrypted data with an HMAC
 * over the ciphertext, then a 10-byte MAC.
 */
class ZipAesOutputStream implements RecordOutput
{
	public static final int BLOCK_SIZE = 16;
	RecordOutput out = null;
	byte[] encryptionKey = null;
	byte[] macKey = null;
	byte[] salt = null;
	byte[] passwordVerifier = null;
	AesCtrKeystream cipher = null;
	Sha1Digest2 mac = null;
	int byteCount = 0;
	boolean finished = false;
	byte[] blockBuffer = new byte[BLOCK_SIZE];
	/**
	 * Always below BLOCK_SIZE between calls, since a full buffer is encrypted at once.
	 */
	int bufferedLength = 0; // number of pending bytes in blockBuffer.

	private void deriveKeys(int aesId, byte[] password, KeyMaterial km) throws Exception
	{
		// Derive the keys, the salt and the password verifier.
		km.deriveWithSalt(password, new AesStrength(aesId));
		// The salt must be read before the keys so it matches the keys derived with it.
		salt = km.getCachedSalt();

		// Encryption key.
		encryptionKey = km.getKeyA();

		// MAC key.
		macKey = km.getKeyB();

		// Password verifier.
		passwordVerifier = km.getKeyC();

		try
		{
			cipher = new AesCtrKeystream(encryptionKey);
			mac = new Sha1Digest2(macKey);
			mac.initialize();
		}
		catch (Exception ex)
		{
			throw new IOException(ServiceException.messageOf(ex));
		}
	}

	public ZipAesOutputStream(RecordOutput stream, int aesId, byte[] password, KeyMaterial km) throws IOException
	{
		out = stream;
		try
		{
			deriveKeys(aesId, password, km);
		}
		catch (Exception ex)
		{
			throw new IOException(ServiceException.messageOf(ex));
		}

		// Write out the salt and password verifier.
		out.write(salt, 0, salt.length);
		out.write(passwordVerifier, 0, passwordVerifier.length);
		// byteCount counts only the header and MAC bytes here; data bytes are not added in write.
		byteCount += salt.length + passwordVerifier.length;
	}

	public int getByteCount()
	{
		return byteCount;
	}

	@Override
	public void setFlush(boolean flush)
	{
	}

	@Override
	public void write(byte[] buf, int offset, int len) throws IOException
	{
		if (finished)
			throw new IOException("Zip AES output was already finished.");
		try
		{
			// If we have pending data, see if we need to flush the
			// buffer first.
			if (bufferedLength > 0)
			{
				int initialTopUp = 0;
				// Example: 5 bytes buffered and len 20 gives roomInBlock 11, so 11 bytes top up
				// the block and 9 remain.
				int roomInBlock = BLOCK_SIZE - bufferedLength;
				initialTopUp = len < roomInBlock ? len : roomInBlock;
				System.arraycopy(buf, offset, blockBuffer, bufferedLength, initialTopUp);
				bufferedLength += initialTopUp;

				// If the buffer is now full, flush it.
				if (bufferedLength == BLOCK_SIZE)
				{
					cipher.xorKeystream(blockBuffer);
					byte[] br2 = new byte[blockBuffer.length];
					// The MAC is taken over the ciphertext, so encryption must come first.
					mac.update(blockBuffer, 0, blockBuffer.length, br2, 0);
					out.write(blockBuffer, 0, BLOCK_SIZE);
					bufferedLength = 0;
				}
				offset += initialTopUp;
				len -= initialTopUp;
			}
			// If there is any further data we can work with.
			if (len > 0)
			{
				// Flush the whole blocks.
				int blockEnd = len - (len % BLOCK_SIZE);
				byte[] encrypted = null;
				if (blockEnd > 0)
				{
					// A copy is encrypted so the caller's buffer is left unchanged.
					encrypted = StringUtil4.copyRange(buf, offset, blockEnd);
					cipher.xorKeystream(encrypted);
					mac.update(encrypted, 0, encrypted.length, encrypted, 0);
					out.write(encrypted, 0, encrypted.length);
				}

				// Copy remaining data into the buffer.
				System.arraycopy(buf, offset + blockEnd, blockBuffer, 0, len % BLOCK_SIZE);

				bufferedLength = (len % BLOCK_SIZE);
			}
		}
		catch (Exception ex)
		{
			throw new IOException(ServiceException.messageOf(ex));
		}
	}

	@Override
	public void writeByte(int b) throws IOException
	{
		byte[] single = new byte[1];
		single[0] = (byte) (b);
		write(single, 0, 1);
	}

	public RecordOutput getWrappedStream() throws IOException
	{
		// Getting the wrapped stream writes the final block and MAC first, so no data may be
		// written afterwards.
		if (!finished)
			writeFinalBlock();
		return out;
	}

	private void writeFinalBlock() throws IOException
	{
		try
		{
			// Encrypt a final block if there are pending bytes.
			if (bufferedLength > 0)
			{
				// The whole block is XORed, but only the first bufferedLength bytes are MACed and
				// written.
				cipher.xorKeystream(blockBuffer);
				// blockBuffer has bufferedLength bytes of ciphertext at its head now.
				mac.update(blockBuffer, 0, bufferedLength, blockBuffer, 0);
				out.write(blockBuffer, 0, bufferedLength);
			}

			// Finish the MAC.
			mac.transformFinalBlock(SecurityConfig.EMPTY_BYTES, 0, 0);
			byte[] auth = CryptoUtils2.digestOf(mac);

			// Tack the first 10 bytes of the output onto the end of the stream.
			out.write(auth, 0, 10);
			byteCount += 10;
			finished = true;
		}
		catch (Exception ex)
		{
			throw new IOException(ServiceException.messageOf(ex));
		}
	}

	@Override
	public void finish() throws IOException
	{
		// A second finish throws instead of writing the MAC again.
		if (!finished)
			writeFinalBlock();
		else
			throw new IOException("Zip AES output was already finished.");
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public void unsupportedWriteString(String s) throws IOException
	{
		throw new IOException("Not supported.");
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public boolean unsupportedCheck(String s) throws IOException
	{
		throw new IOException("Not supported.");
	}

	@Override
	public void unsupportedReset() throws IOException
	{
		throw new IOException("Not supported.");
	}
}
