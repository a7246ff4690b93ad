package GardeZa;

/**
 * The RC4 key state of the stream filters: init loads the key, process fills a buffer with the
 * next keystream bytes.
 */
class KeyState extends Rc4Cipher2
{
	void init(byte[] key)
	{
		setKey(key);
	}

	void process(byte[] keystream)
	{
		nextBytes(keystream);
	}
}
