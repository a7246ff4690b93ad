/*
 * Generates an AES counter-mode keystream and XORs it into caller data in place, 16 bytes at a
 * time. The constructor keys an encryptor with a zero IV and starts the counter at 1. Each
 * keystream block passes the current counter through that encryptor and then advances the counter.
 * Output therefore depends on call order, so reversing a transform needs a fresh instance fed the
 * same block sequence.
 */
package LanneTro;

import java.io.IOException;

class AesCtrKeystream
{
	SymmetricCipher cipher = null;

	StreamCodec keyedCipher = null;

	byte[] counter = new byte[16];

	int blockSize = 16;

	public AesCtrKeystream(byte[] key)
		throws QueryException
	{
		cipher = CryptoUtils2.createSymmetricCipher("aes");

		CryptoUtils2.setBlockSize(cipher, 2);

		keyedCipher = cipher.newEncryptor(key, new byte[blockSize]);

		for (int i = 1; i < counter.length; i++)
			counter[i] = 0;

		//start the counter at 1
		counter[0] = 1;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	private void incrementCounter()
	{
		// Byte 0 is least significant and a carry ripples upward: counter[0] of 0xFF becomes 0 and
		// counter[1] is incremented, while an all-0xFF counter wraps to zero.
		for (int i = 0; i < counter.length; i++)
		{
			counter[i] = (byte) ((counter[i] + 1) & 0xFF);

			if (counter[i] != 0)
				break;
		}
	}

	public byte[] nextKeystreamBlock()
			throws Exception
	{
		byte[] keystream = new byte[counter.length];

		keyedCipher.transform(counter, 0, 16, keystream, 0);

		incrementCounter();

		return keystream;
	}

	public void xorKeystreamBlock(byte[] data)
			throws IOException
	{
		// Exactly one 16-byte block is accepted here, so each call consumes one counter value.
		if (data.length != counter.length)
			throw new IOException("Wrong data size for AES encryption.");

		try
		{
			byte[] keystream = nextKeystreamBlock();

			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (data[i] ^ keystream[i]);
		}
		catch (Exception ex)
		{
			throw new IOException("Unable to get keystream block.");
		}
	}

	public void xorKeystream(byte[] data)
		throws IOException
	{
		xorKeystreamRange(data, 0, data.length);
	}

	public void xorKeystreamRange(byte[] data, int dataOffset, int dataLength)
		throws IOException
	{
		// Length must be a multiple of 16, and zero passes without using the counter; 48 bytes,
		// for example, take three counter values.
		if (dataLength % blockSize != 0)
			throw new IOException("EncryptData: Block size mismatch.");

		try
		{
			while (dataLength > 0)
			{
				byte[] keystream = nextKeystreamBlock();

				for (int i = 0; i < keystream.length; i++)
					data[dataOffset+i] = (byte) (data[dataOffset+i] ^ keystream[i]);

				dataOffset += blockSize;
				dataLength -= blockSize;
			}
		}
		catch (Exception ex)
		{
			throw new IOException("EncryptData: Unable to encrypt data.");
		}
	}
}
