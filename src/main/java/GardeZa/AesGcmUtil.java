/*
 * Runs a cipher state through three stages. initialize feeds the associated data into the hash and
 * sets STATE_UPDATE. Each processBlock call XORs a keystream over the text in place and hashes the
 * ciphertext, and the first call moves the stage to STATE_FINAL. finish pads the text, hashes both
 * lengths, then writes or checks the tag and returns the stage to STATE_INIT.
 */
package GardeZa;

/**
 * Util class for AesGcmEngine
 */
public class AesGcmUtil extends AesGcmEngine {

  public final static int STATE_INIT = 0;
  public final static int STATE_UPDATE = 1;
  public final static int STATE_FINAL = 2;

  private static GhashEngine ghash = new GhashEngine();


  /**
   * Passes hashBlock and a 64-byte zero buffer through the keystream, then keys the hash with
   * hashBlock. A CryptoException3 skips the hash setup and the counter reset.
   */
  static void resetState(CipherState state) {
    try {
      byte[] m = new byte[64];
      ChaCha20.xorKeystream(state.hashBlock, state.state, state.workingState, m, 0);
      state.cipher.init(state.hashBlock);
      state.stage = 0;
      state.textLength = 0;

    } catch (CryptoException3 e) {
      //ignore exception
    }
  }

  public static void initialize(CipherState state, byte[] post) {
    int aadLength = post.length;
    // A 20-byte AAD leaves 4, so 12 zero bytes bring the hashed input to 32 bytes.
    int paddingLength = aadLength % 16;

    // Kept so finish can hash its length.
    state.aad = post;
    //Process AAD and update the G-HASH.
    state.cipher.update(post, 0, post.length);
    if (paddingLength > 0) {
      byte[] pad = new byte[16 - paddingLength];
      state.cipher.update(pad, 0, pad.length);
    }

    state.stage = STATE_UPDATE;
  }

  /**
   * Calling before initialize throws; later calls stay in STATE_FINAL.
   */
  public static void processBlock(CipherState state, byte[] text, boolean forEncryption) throws CryptoException3 {

    if (state.stage == STATE_UPDATE) {
      state.stage = STATE_FINAL;
    }

    if (state.stage != STATE_FINAL) {
      throw new ValidationException("Invalid arguments.");
    }
    if (text == null) { //null text is treated as empty
      text = new byte[0];
    }
    // Sums every call's length for finish's padding and length block.
    state.textLength += text.length;

    // Encrypting changes text first, so the hash covers ciphertext.
    if (forEncryption) {
      ChaCha20.xorKeystream(text, state.state, state.workingState, state.hashBlock, 0);
      state.cipher.update(text, 0, text.length);
    } else {
//aes-gcm ciphers for ciphering case need '(cipher+tag)' which requires GHASH calculations MUST be done before decipher.
      state.cipher.update(text, 0, text.length);
      ChaCha20.xorKeystream(text, state.state, state.workingState, state.hashBlock, 0);
    }

  }

  public static void finish(CipherState state, byte[] mac, boolean forEncryption) throws ValidationException {
    if (state.stage != STATE_FINAL) {
      throw new ValidationException("Invalid arguments");
    }

    byte[] L = new byte[8];

    // For 37 bytes of text, 5 are left over, so 11 zero bytes are hashed.
    int extra = (int) (state.textLength % 16);
    if (extra > 0) {
      byte[] pad = new byte[16 - extra];
      state.cipher.update(pad, 0, pad.length);
    }

    // The lengths are byte counts, and the two 8-byte halves form one 16-byte block.
    putLength(L, state.aad.length);
    state.cipher.update(L, 0, L.length);

    putLength(L, state.textLength);
    state.cipher.doFinal(L, 0, L.length);

    if (forEncryption) {
      // mac must hold getTagBits()/8 bytes.
      System.arraycopy(state.cipher.getTag(), 0, mac, 0, state.cipher.getTagBits() / 8);
    } else {
      if (mac == null || mac.length == 0) {
        throw new ValidationException("tag not exists.");
      }

      if (!ByteUtil.bytesEqual(mac, state.cipher.getTag())) {
        throw new ErrorUtil(2001, "Failed to decrypt: invalid cipher/tag.");
      }
    }

    // Another processBlock now throws until initialize runs.
    state.stage = STATE_INIT;
  }


  /**
   * Writes the low 32 bits of len, least significant byte first, into p[0..3] and the high 32 bits
   * into p[4..7], so len 20 gives 14 00 00 00 00 00 00 00.
   */
  private static void putLength(byte[] p, long len) {
    int bitLength = (int) (len >> 32);
    if (p == null || p.length < 8) {
      p = new byte[8];
    }

    for (int i = 0; i < 4; i++) {
      p[i] = (byte) (len >> (8 * i));
    }

    for (int i = 0; i < 4; i++) {
      p[4 + i] = (byte) (bitLength >> (8 * i));
    }
  }
}
