package LanneTro;

/**
 * 
 * Block operations applying three round keys in encrypt-decrypt-encrypt
 * order. Words are read and written in little-endian byte order.
 * 
 */
public class XteaBlockOps extends AesCipher2
{
	static void encryptBlock(byte[] data, int[] K1, int[] K2, int[] K3)
	{
		int[] blockWords = new int[2];
		int i = 0;
		int j = 0;

		// Create a list of all the words in this block
		for (j = 0; j < blockWords.length; j++)
		{
			// Little-endian: the first byte of each 4-byte group is the low 8 bits; the block must
			// hold at least 8 bytes.
			blockWords[j] = (data[i++] & 0x000000FF) |
							(data[i++] << 8 & 0x0000FF00) | 
							(data[i++] << 16 & 0x00FF0000) |
							(data[i++] << 24 & 0xFF000000);
		}

		// Encrypt with K1, decrypt with K2, encrypt with K3; with equal keys this collapses to a
		// single encryption.
		WordMixer.encrypt(blockWords, K1);
		WordMixer.decrypt(blockWords, K2);
		WordMixer.encrypt(blockWords, K3);

		// Create encrypted data from encrypted word-data
		i = 0;
		for (j = 0; j < blockWords.length; j++)
		{
			data[i++] = (byte)blockWords[j];
			data[i++] = (byte)(blockWords[j] >>> 8);
			data[i++] = (byte)(blockWords[j] >>> 16);
			data[i++] = (byte)(blockWords[j] >>> 24);
		}
	}

	static void decryptBlock(byte[] data, int[] K1, int[] K2, int[] K3)
	{
		int[] blockWords = new int[2];
		int i = 0;
		int j = 0;

		// Create a list of all the words in this block
		for (j = 0; j < blockWords.length; j++)
		{
			blockWords[j] = (data[i++] & 0x000000FF) |
							(data[i++] << 8 & 0x0000FF00) | 
							(data[i++] << 16 & 0x00FF0000) |
							(data[i++] << 24 & 0xFF000000);
		}

		// Keys are applied in reverse order with the inverse operations to undo encryptBlock.
		WordMixer.decrypt(blockWords, K3);
		WordMixer.encrypt(blockWords, K2);
		WordMixer.decrypt(blockWords, K1);

		// Create decrypted data from decrypted word-data
		i = 0;
		for (j = 0; j < blockWords.length; j++)
		{
			data[i++] = (byte)blockWords[j];
			data[i++] = (byte)(blockWords[j] >>> 8);
			data[i++] = (byte)(blockWords[j] >>> 16);
			data[i++] = (byte)(blockWords[j] >>> 24);
		}
	}
}
