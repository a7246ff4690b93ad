package GardeZa;

/**
 * RC4 random (pseudo-random) number generator which can be seeded.
 */
public class Rc4Cipher2 extends RandomGenerator
{
	/*
	Loop:
	i = (i + 1) mod 256
	j = (j + s[i]) mod 256
	swap values of s[i] and s[j]
	K = s[(s[i] + s[j]) mod 256]
	Output K
	Endloop
		*/

	private int sbox[] = new int[256];
	/**
	 * state[0] and state[1] hold the keystream indexes i and j between calls, so output continues
	 * where the last call stopped.
	 */
	private int state[] = new int[2];

	public Rc4Cipher2()
	{
		this.state[1] = this.state[0] = 0;
	}
	/**
	 * Initialize the state
	 * @param key is the seed value.
	 */
	public void setKey(byte key[])
	{
		// A null or empty key resets the indexes but leaves the old permutation in sbox.
		this.state[1] = this.state[0] = 0;
		if (key == null || key.length == 0)
			return;
		for (int i = 0; i < 256; i++)
			sbox[i] = i;
		int j = 0;
		int temp = 0;
		for (int i = 0; i < 256; i++)
	{
			// Key bytes are signed in Java, so a byte like 0x80 adds -128 here; the mask keeps j
			// within 0..255.
			j = (j + sbox[i] + key[i % key.length]) & 0xff;
			temp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = temp;
		}
	}
	public int[] getSBox()
	{
		// This returns the live table, not a copy; changing it changes the keystream.
		return sbox;
	}
	/**
	 * Same as fillBytes: fills the array with the next keystream bytes.
	 * @param	bytes	Receives the keystream; must be pre-allocated.
	 */
	@Override
	public void nextBytes(byte bytes[])
	{
		fillBytes(bytes);
	}
	/**
	 * The next four keystream bytes as an int, the first byte highest.
	 */
	public int nextInt()
	{
		byte[] b = new byte[4];
		fillBytes(b);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}
	/**
	 * Overwrite the buffer with the next bytes of the RC4 keystream.
	 * @param 	buffer 	A pre-allocated buffer, filled with the random stream.
	 */
	@Override
	public void fillBytes(byte buffer[])
	{
		if (buffer == null || buffer.length <= 0)
			return;
		int i = this.state[0];
		int j = this.state[1];
		int temp = 0, t = 0;

		for (int k = 0; k < buffer.length; k++)
	{
			i = (i + 1) & 0xff;
			j = (j + sbox[i]) & 0xff;
			temp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = temp;
			t = (sbox[i] + sbox[j]) & 0xff;
			buffer[k] = (byte) (sbox[t] & 0xff);
		}
		this.state[0] = i;
		this.state[1] = j;
	}
}
