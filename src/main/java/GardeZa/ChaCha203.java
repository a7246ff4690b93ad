/*
 * Generates a ChaCha20 keystream and XORs it into byte arrays in place, so the same calls both
 * encrypt and decrypt. init loads the 16-word state from a 32-byte key, an 8- or 12-byte nonce and
 * a block counter through setupState. update and crypt then pass data through xorKeyStream, which
 * runs the 20-round core into the 64-byte keyStream buffer each time the position reaches a block
 * boundary, and then increments word 12. The offset field carries the position inside the current
 * block from one call to the next, so a block's bytes are used up across consecutive calls before
 * a new block is made.
 */
package GardeZa;

/* 
* 
* <p>
* Implementation of the ChaCha20 stream cipher.
* </p>
*/
public class ChaCha203 {

  /**
   * The four ChaCha constant words, each built from four ASCII characters packed little-endian, so
   * the first word holds 'e' in its low byte and 'a' in its high byte; together they spell "expand
   * 32-byte k".
   */
  private static final int[] constants = new int[] { 'e' | ('x' << 8) | ('p' << 16) | ('a' << 24),
      'n' | ('d' << 8) | (' ' << 16) | ('3' << 24), '2' | ('-' << 8) | ('b' << 16) | ('y' << 24),
      't' | ('e' << 8) | (' ' << 16) | ('k' << 24) };

  /**
   * Input words: 0-3 constants, 4-11 key, 12-15 counter and nonce; word 12 is incremented after
   * each block is generated.
   */
  private int[] state = new int[16];
  /**
   * Scratch copy that the rounds mix, so state keeps the unmixed input needed for the final
   * addition in chachaCore.
   */
  private int[] workingState = new int[16];

  private byte[] keyStream = new byte[64];
  /**
   * Position of the next unused keystream byte (0 to 63); at 0 the next byte processed triggers a
   * fresh block.
   */
  private int offset = 0;
  private long byteCount = 0;

  public ChaCha203() {
    this.reset();
  }

  /**
   * Zeroes the state, the scratch words, the buffered keystream and the position, so init has to
   * run again before data is processed.
   */
  public void reset() {
    for (int i = 0; i < 16; i++)
      this.workingState[i] = this.state[i] = 0;
    for (int i = 0; i < 64; i++)
      this.keyStream[i] = 0;
    this.offset = 0;
    this.byteCount = 0;
  }

  public void init(byte[] key, byte[] initialVector, long counter) {
    // Restarting at offset 0 makes the first byte generate a new block from the given counter, so
    // keystream left over from earlier use is overwritten before it is read.
    this.offset = 0;
    ChaCha203.setupState(this.state, key, initialVector, counter);
  }

  public void update(byte[] aadBlock) throws CryptoException {
    // Same as crypt: the array is changed in place and offset advances by its length modulo 64,
    // e.g. offset 60 plus 10 bytes gives 6.
    ChaCha203.xorKeyStream(aadBlock, this.state, this.workingState, this.keyStream, this.offset);
    this.offset += aadBlock.length;
    this.offset %= 64;
  }

  public void crypt(byte[] dataBlock) throws CryptoException {
    ChaCha203.xorKeyStream(dataBlock, this.state, this.workingState, this.keyStream, this.offset);
    offset += dataBlock.length;
    offset %= 64;
  }

  private static void chachaCore(int rounds, int[] input, int[] workingKey, byte[] keyStream) {
    System.arraycopy(input, 0, workingKey, 0, 16);
    // Each pass does four column quarter-rounds on words (0,4,8,12) to (3,7,11,15), then four
    // diagonal quarter-rounds such as (0,5,10,15), so 20 rounds take 10 passes.
    for (int round = rounds; round > 0; round -= 2) {
      workingKey[0] += workingKey[4];
      workingKey[12] = rotateLeft(workingKey[12] ^ workingKey[0], 16);
      workingKey[8] += workingKey[12];
      workingKey[4] = rotateLeft(workingKey[4] ^ workingKey[8], 12);
      workingKey[0] += workingKey[4];
      workingKey[12] = rotateLeft(workingKey[12] ^ workingKey[0], 8);
      workingKey[8] += workingKey[12];
      workingKey[4] = rotateLeft(workingKey[4] ^ workingKey[8], 7);
      workingKey[1] += workingKey[5];
      workingKey[13] = rotateLeft(workingKey[13] ^ workingKey[1], 16);
      workingKey[9] += workingKey[13];
      workingKey[5] = rotateLeft(workingKey[5] ^ workingKey[9], 12);
      workingKey[1] += workingKey[5];
      workingKey[13] = rotateLeft(workingKey[13] ^ workingKey[1], 8);
      workingKey[9] += workingKey[13];
      workingKey[5] = rotateLeft(workingKey[5] ^ workingKey[9], 7);
      workingKey[2] += workingKey[6];
      workingKey[14] = rotateLeft(workingKey[14] ^ workingKey[2], 16);
      workingKey[10] += workingKey[14];
      workingKey[6] = rotateLeft(workingKey[6] ^ workingKey[10], 12);
      workingKey[2] += workingKey[6];
      workingKey[14] = rotateLeft(workingKey[14] ^ workingKey[2], 8);
      workingKey[10] += workingKey[14];
      workingKey[6] = rotateLeft(workingKey[6] ^ workingKey[10], 7);
      workingKey[3] += workingKey[7];
      workingKey[15] = rotateLeft(workingKey[15] ^ workingKey[3], 16);
      workingKey[11] += workingKey[15];
      workingKey[7] = rotateLeft(workingKey[7] ^ workingKey[11], 12);
      workingKey[3] += workingKey[7];
      workingKey[15] = rotateLeft(workingKey[15] ^ workingKey[3], 8);
      workingKey[11] += workingKey[15];
      workingKey[7] = rotateLeft(workingKey[7] ^ workingKey[11], 7);
      workingKey[0] += workingKey[5];
      workingKey[15] = rotateLeft(workingKey[15] ^ workingKey[0], 16);
      workingKey[10] += workingKey[15];
      workingKey[5] = rotateLeft(workingKey[5] ^ workingKey[10], 12);
      workingKey[0] += workingKey[5];
      workingKey[15] = rotateLeft(workingKey[15] ^ workingKey[0], 8);
      workingKey[10] += workingKey[15];
      workingKey[5] = rotateLeft(workingKey[5] ^ workingKey[10], 7);
      workingKey[1] += workingKey[6];
      workingKey[12] = rotateLeft(workingKey[12] ^ workingKey[1], 16);
      workingKey[11] += workingKey[12];
      workingKey[6] = rotateLeft(workingKey[6] ^ workingKey[11], 12);
      workingKey[1] += workingKey[6];
      workingKey[12] = rotateLeft(workingKey[12] ^ workingKey[1], 8);
      workingKey[11] += workingKey[12];
      workingKey[6] = rotateLeft(workingKey[6] ^ workingKey[11], 7);
      workingKey[2] += workingKey[7];
      workingKey[13] = rotateLeft(workingKey[13] ^ workingKey[2], 16);
      workingKey[8] += workingKey[13];
      workingKey[7] = rotateLeft(workingKey[7] ^ workingKey[8], 12);
      workingKey[2] += workingKey[7];
      workingKey[13] = rotateLeft(workingKey[13] ^ workingKey[2], 8);
      workingKey[8] += workingKey[13];
      workingKey[7] = rotateLeft(workingKey[7] ^ workingKey[8], 7);
      workingKey[3] += workingKey[4];
      workingKey[14] = rotateLeft(workingKey[14] ^ workingKey[3], 16);
      workingKey[9] += workingKey[14];
      workingKey[4] = rotateLeft(workingKey[4] ^ workingKey[9], 12);
      workingKey[3] += workingKey[4];
      workingKey[14] = rotateLeft(workingKey[14] ^ workingKey[3], 8);
      workingKey[9] += workingKey[14];
      workingKey[4] = rotateLeft(workingKey[4] ^ workingKey[9], 7);
    }
    // Adds each input word to its mixed word and writes the sum little-endian into bytes 4i to
    // 4i+3 of the 64-byte block.
    for (int i = 0; i < 16; i++) {
      writeIntLE(workingKey[i] + input[i], keyStream, i * 4);
    }
  }

  private static int readIntLE(byte[] bs, int off) {
    // Masks strip the sign extension of Java bytes; bytes 01 02 03 04 yield 0x04030201.
    int n = bs[off] & 0xff;
    n |= (bs[++off] << 8) & 0xff00;
    n |= (bs[++off] << 16) & 0xff0000;
    n |= (bs[++off] << 24) & 0xff000000;
    return n;
  }

  public static void writeIntLE(int value, byte[] buf, int pos) {
    buf[pos++] = (byte) value;
    buf[pos++] = (byte) (value >>> 8);
    buf[pos++] = (byte) (value >>> 16);
    buf[pos++] = (byte) (value >>> 24);
  }

  /**
   * Java uses only the low five bits of a shift distance, so x >>> -y shifts by 32 - y; with y =
   * 12 that is a right shift by 20.
   */
  private static int rotateLeft(int x, int y) {
    return (x << y) | (x >>> -y);
  }

  /**
   * Reads the key as eight little-endian words at offsets 0 to 28, so it needs at least 32 bytes.
   */
  public static void setupState(int[] state, byte[] key, byte[] initialVector, long counter) {
    System.arraycopy(ChaCha203.constants, 0, state, 0, 4);
    state[4] = ChaCha203.readIntLE(key, 0);
    state[5] = ChaCha203.readIntLE(key, 4);
    state[6] = ChaCha203.readIntLE(key, 8);
    state[7] = ChaCha203.readIntLE(key, 12);
    state[8] = ChaCha203.readIntLE(key, 16);
    state[9] = ChaCha203.readIntLE(key, 20);
    state[10] = ChaCha203.readIntLE(key, 24);
    state[11] = ChaCha203.readIntLE(key, 28);
    if (initialVector.length == 12) {
      // With a 12-byte nonce only the low 32 bits of counter are kept; with an 8-byte nonce the
      // low half goes to word 12 and the high half to word 13.
      state[12] = (int) counter;
      state[13] = ChaCha203.readIntLE(initialVector, 0);
      state[14] = ChaCha203.readIntLE(initialVector, 4);
      state[15] = ChaCha203.readIntLE(initialVector, 8);
    } else if (initialVector.length == 8) {
      state[12] = (int) (counter);
      state[13] = (int) (counter >>> 32);
      state[14] = ChaCha203.readIntLE(initialVector, 0);
      state[15] = ChaCha203.readIntLE(initialVector, 4);
    }

  }

  /**
   * offset is the caller's position before this call; callers add the length afterwards. With
   * offset 60 and 10 bytes, bytes 0-3 use keyStream[60..63], then index 0 generates a new block
   * and bytes 4-9 use keyStream[0..5]. When word 12 wraps from 0xFFFFFFFF to 0 the exception is
   * thrown before that block is used.
   */
  static void xorKeyStream(byte[] updateBlock, int[] state, int[] workingState, byte[] keyStream, int offset)
      throws CryptoException {
    for (int i = 0; i < updateBlock.length; i++) {
      int index = (offset + i) % 64;
      if (index == 0) {
        ChaCha203.chachaCore(20, state, workingState, keyStream);
        if (++state[12] == 0) throw new CryptoException("The ChaCha counter overflow.");
      }
      updateBlock[i] = (byte) (keyStream[index] ^ updateBlock[i]);
    }
  }

}
