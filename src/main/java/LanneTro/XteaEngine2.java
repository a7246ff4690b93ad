package LanneTro;

/**
 * 
 * XTEA cryptographic system; based on the XTEA algorithm by Roger Needham and
 * David Wheeler.
 * 
 */
public class XteaEngine2 extends AbstractEcKey
{
	static private int readWord(byte[] data, int offset)
	{
		// Big-endian: the first byte becomes the high 8 bits, each masked to stop sign extension.
		return (data[offset] << 24) & 0xFF000000 |
			   (data[offset + 1] << 16) & 0x00FF0000 |
			   (data[offset + 2] << 8) & 0x0000FF00 |
			   data[offset + 3] & 0x000000FF;
	}

	static private void writeWord(int x, byte[] data, int offset)
	{
		data[offset] = (byte)(x >>> 24);
		data[offset + 1] = (byte)(x >>> 16);
		data[offset + 2] = (byte)(x >>> 8);
		data[offset + 3] = (byte)x;
	}

	/**
	 * "Expand" the 128-bit key (16 bytes) to be used in the cipher rounds.
	 *
	 */
	static void loadKey(byte[] keyBytes, int[] key)
	{
		for (int i = 0; i < 4; i++)
			key[i] = readWord(keyBytes, i*4);
	}

	/**
	 * Does XTEA encryption. Mode 0 groups the shift terms differently from
	 * standard XTEA; any other mode uses the standard round function.
	 *
	 */
	static void encipher(byte[] data, int[] key, int rounds, int mode)
	{
		int v0,v1,i;
		int sum=0,delta=0x9E3779B9;
		v0 = readWord(data, 0);
		v1 = readWord(data, 4);
		if (mode == 0)
			for (i=0; i < rounds; i++)
			{
				// In mode 0, (v>>>5)+v is added before the xor, unlike the standard round, so both
				// sides must use the same mode.
				v0 += (v1 << 4) ^ ((v1 >>> 5) + v1) ^ (sum + key[sum & 3]);
				sum += delta;
				v1 += (v0 << 4) ^ ((v0 >>> 5) + v0) ^ (sum + key[(sum >>> 11) & 3]);
			}
	
		else
			for (i=0; i < rounds; i++)
			{
				v0 += ((((v1 << 4) ^ v1 >>> 5) + v1) ^ (sum + key[sum & 3]));
				sum += delta;
				v1 += ((((v0 << 4) ^ v0 >>> 5) + v0) ^ (sum + key[(sum >>> 11) & 3]));
			}
	
		writeWord(v0, data, 0);
		writeWord(v1, data, 4);
	}

	/**
	 * Does XTEA decryption; the mode must match the one used to encrypt.
	 *
	 */
	static void decipher(byte[] data, int[] key, int rounds, int mode)
	{
		int v0,v1,i;
		int sum,delta=0x9E3779B9;
		// For 32 rounds the starting sum is the constant delta*32 wraps to; other counts compute
		// delta*rounds with the same int overflow.
		sum = (rounds == 32) ? 0xc6ef3720 : delta*rounds;
		v0 = readWord(data, 0);
		v1 = readWord(data, 4);
		if (mode == 0)
			for (i=0; i < rounds; i++)
			{
				// Rounds run in reverse order, undoing v1 before v0 with sum stepped back between
				// them.
				v1 -= (v0 << 4) ^ ((v0 >>> 5) + v0) ^ (sum + key[(sum >>> 11) & 3]);
				sum -= delta;
				v0 -= (v1 << 4) ^ ((v1 >>> 5) + v1) ^ (sum + key[sum & 3]);
			}
	
		else
			for (i=0; i < rounds; i++)
			{
				v1 -= ((((v0 << 4) ^ v0 >>> 5) + v0) ^ (sum + key[(sum >>> 11) & 3]));
				sum -= delta;
				v0 -= ((((v1 << 4) ^ v1 >>> 5) + v1) ^ (sum + key[sum & 3]));
			}
	
		writeWord(v0, data, 0);
		writeWord(v1, data, 4);
	}
}
