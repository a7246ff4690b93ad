/*
 * Implements the ChaCha stream cipher with 20 rounds. setupState loads four constant words, a
 * 32-byte key, the nonce and a block counter into a 16-word state. xorKeystream produces a 64-byte
 * block each time the running position reaches a block boundary, increments word 12, and XORs the
 * block into the buffer. The instance keeps its position between calls, so a message can be
 * processed in pieces. initialize must be called before encrypt or decrypt.
 */
package LanneTro;

public class ChaCha202 {

	private static final int[] SIGMA = new int[] {
		0x61707865, 0x3320646E, 0x79622D32, 0x6B206574
	};

	/**
	 * Input words for the block function; word 12 is the block counter and is advanced after each
	 * block.
	 */
	private int[] state = new int[16];
	/**
	 * Scratch array that every block computation overwrites.
	 */
	private int[] workState = new int[16];
	/**
	 * The most recently generated 64-byte block; bytes from keystreamPos onward are still unused.
	 */
	private byte[] keystream = new byte[64];
	private int keystreamPos = 0;
	private long blockCounter = 0L;

	public ChaCha202() {
		reset();
	}

	public void reset() {
		for (int i = 0; i < 16; i++) {
			workState[i] = state[i] = 0;
		}
		for (int i = 0; i < 64; i++) {
			keystream[i] = 0;
		}
		keystreamPos = 0;
		blockCounter = 0;
	}

	public void initialize(byte[] key, byte[] nonce, long counter) {
		// Restarts at a block boundary, so the next byte processed generates a fresh block from
		// the new state.
		keystreamPos = 0;
		setupState(state, key, nonce, counter);
	}

	public void encrypt(byte[] buf) throws CryptoException3 {
		xorKeystream(buf, state, workState, keystream, keystreamPos);
		// The position advances modulo 64. After a 10-byte call and then a 60-byte call it is 70 %
		// 64 = 6, and the second call generated a new block at its index 54 (10 + 54 = 64).
		keystreamPos += buf.length;
		keystreamPos %= 64;
	}

	public void decrypt(byte[] buf) throws CryptoException3 {
		// Identical to encrypt, because XORing the same keystream a second time restores the
		// input.
		xorKeystream(buf, state, workState, keystream, keystreamPos);
		keystreamPos += buf.length;
		keystreamPos %= 64;
	}

	/**
	 * Copies the state and runs rounds/2 double rounds, each being four column quarter-rounds
	 * followed by four diagonal ones. It then adds the original state word by word and writes the
	 * 16 sums little-endian into 64 output bytes. With 20 rounds the loop runs ten times.
	 */
	private static void chachaBlock(int rounds, int[] input, int[] x, byte[] output) {
		System.arraycopy(input, 0, x, 0, 16);
		for (int i = rounds; i > 0; i -= 2) {
			x[0] += x[4];
			x[12] = rotateLeft(x[12] ^ x[0], 16);
			x[8] += x[12];
			x[4] = rotateLeft(x[4] ^ x[8], 12);
			x[0] += x[4];
			x[12] = rotateLeft(x[12] ^ x[0], 8);
			x[8] += x[12];
			x[4] = rotateLeft(x[4] ^ x[8], 7);
			x[1] += x[5];
			x[13] = rotateLeft(x[13] ^ x[1], 16);
			x[9] += x[13];
			x[5] = rotateLeft(x[5] ^ x[9], 12);
			x[1] += x[5];
			x[13] = rotateLeft(x[13] ^ x[1], 8);
			x[9] += x[13];
			x[5] = rotateLeft(x[5] ^ x[9], 7);
			x[2] += x[6];
			x[14] = rotateLeft(x[14] ^ x[2], 16);
			x[10] += x[14];
			x[6] = rotateLeft(x[6] ^ x[10], 12);
			x[2] += x[6];
			x[14] = rotateLeft(x[14] ^ x[2], 8);
			x[10] += x[14];
			x[6] = rotateLeft(x[6] ^ x[10], 7);
			x[3] += x[7];
			x[15] = rotateLeft(x[15] ^ x[3], 16);
			x[11] += x[15];
			x[7] = rotateLeft(x[7] ^ x[11], 12);
			x[3] += x[7];
			x[15] = rotateLeft(x[15] ^ x[3], 8);
			x[11] += x[15];
			x[7] = rotateLeft(x[7] ^ x[11], 7);
			x[0] += x[5];
			x[15] = rotateLeft(x[15] ^ x[0], 16);
			x[10] += x[15];
			x[5] = rotateLeft(x[5] ^ x[10], 12);
			x[0] += x[5];
			x[15] = rotateLeft(x[15] ^ x[0], 8);
			x[10] += x[15];
			x[5] = rotateLeft(x[5] ^ x[10], 7);
			x[1] += x[6];
			x[12] = rotateLeft(x[12] ^ x[1], 16);
			x[11] += x[12];
			x[6] = rotateLeft(x[6] ^ x[11], 12);
			x[1] += x[6];
			x[12] = rotateLeft(x[12] ^ x[1], 8);
			x[11] += x[12];
			x[6] = rotateLeft(x[6] ^ x[11], 7);
			x[2] += x[7];
			x[13] = rotateLeft(x[13] ^ x[2], 16);
			x[8] += x[13];
			x[7] = rotateLeft(x[7] ^ x[8], 12);
			x[2] += x[7];
			x[13] = rotateLeft(x[13] ^ x[2], 8);
			x[8] += x[13];
			x[7] = rotateLeft(x[7] ^ x[8], 7);
			x[3] += x[4];
			x[14] = rotateLeft(x[14] ^ x[3], 16);
			x[9] += x[14];
			x[4] = rotateLeft(x[4] ^ x[9], 12);
			x[3] += x[4];
			x[14] = rotateLeft(x[14] ^ x[3], 8);
			x[9] += x[14];
			x[4] = rotateLeft(x[4] ^ x[9], 7);
		}
		for (int i = 0; i < 16; ++i) {
			writeIntLE((x[i] + input[i]), output, i * 4);
		}
	}

	private static int readIntLE(byte[] input, int inOff) {
		// Masks keep each shifted byte from sign-extending into the others, so bytes 01 02 03 04
		// give 0x04030201.
		return (input[inOff] & 255) | ((input[inOff + 1] << 8) & 65280) |
			((input[inOff + 2] << 16) & 16711680) | ((input[inOff + 3] << 24) & -16777216);
	}

	public static void writeIntLE(int n, byte[] output, int outOff) {
		output[outOff++] = (byte)n;
		output[outOff++] = (byte)(n >>> 8);
		output[outOff++] = (byte)(n >>> 16);
		output[outOff++] = (byte)(n >>> 24);
	}

	private static int rotateLeft(int x, int y) {
		// Java masks int shift counts to five bits, so shifting right by -y equals shifting right
		// by 32 - y.
		return x << y | x >>> -y;
	}

	public static void setupState(int[] state, byte[] key, byte[] nonce, long counter) {
		System.arraycopy(SIGMA, 0, state, 0, 4);
		// The key must hold at least 32 bytes. A nonce whose length is neither 12 nor 8 leaves
		// words 12 to 15 as they were.
		state[4] = readIntLE(key, 0);
		state[5] = readIntLE(key, 4);
		state[6] = readIntLE(key, 8);
		state[7] = readIntLE(key, 12);
		state[8] = readIntLE(key, 16);
		state[9] = readIntLE(key, 20);
		state[10] = readIntLE(key, 24);
		state[11] = readIntLE(key, 28);
		// 12-byte nonce uses a 32-bit counter, 8-byte nonce a 64-bit counter
		if (nonce.length == 12) {
			// Only the low 32 bits of the counter are kept in this layout.
			state[12] = (int)counter;
			state[13] = readIntLE(nonce, 0);
			state[14] = readIntLE(nonce, 4);
			state[15] = readIntLE(nonce, 8);
		}
		else if (nonce.length == 8) {
			// With an 8-byte nonce, word 12 holds the low half of the counter and word 13 the high
			// half; only word 12 is incremented per block.
			state[12] = (int)counter;
			state[13] = (int)(counter >>> 32);
			state[14] = readIntLE(nonce, 0);
			state[15] = readIntLE(nonce, 4);
		}
	}

	static void xorKeystream(byte[] buf, int[] state, int[] workState, byte[] keyStream, int keyStreamPos) throws CryptoException3 {
		for (int i = 0; i < buf.length; ++i) {
			int keyByteIndex = (i + keyStreamPos) % 64;
			// A block is generated only at a boundary, so a call that starts mid-block first uses
			// the rest of the saved block.
			if (keyByteIndex == 0) {
				chachaBlock(20, state, workState, keyStream);
				// Because the counter is incremented after each block, block n of a stream uses
				// counter + n. If the word wraps to zero an exception is thrown, and the bytes
				// before the current one have already been XORed.
				if (++state[12] == 0) {
					throw new CryptoException3("The ChaCha counter overflow.");
				}
			}
			buf[i] ^= keyStream[keyByteIndex];
		}
	}
}
