package GardeZa;

/**
 * RC4 under the name the default provider and the RC4 block filter uses: the algorithm of
 * StreamCipher3, and the in-place keystream XOR of a buffer.
 */
public class CipherUtil4 extends StreamCipher3
{
	/** XORs data in place with the next keystream bytes of the RC4 state. */
	static void apply(byte[] data, Rc4Cipher state)
	{
		state.decodeBlock(data);
	}
}
