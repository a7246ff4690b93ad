/*
 * Encrypts or decrypts a message and produces or checks its tag, passing data through a ctr stream
 * and a GhashEngine. init only stores key, iv, aad, tag and counter, and the first crypt call sets
 * up the cipher and hashes the AAD. encrypt and decrypt can pass message parts through one after
 * another. process runs the last part, hashes the length blocks and then writes or checks the tag,
 * returning state to 0 so the next call starts a new message.
 */
package GardeZa;

public class AesGcmCipher2 {
  private ChaCha203 ctr;
  private GhashEngine ghash;
  /**
   * 0 means not set up, 1 means the AAD is hashed and 2 means data is flowing; crypt sets up the
   * cipher again whenever this is not 2.
   */
  private int state;
  /**
   * Count of message bytes hashed since the last finish, used for the final padding and the length
   * block.
   */
  private long dataLength;
  private boolean encrypting;
  private byte[] tag;
  private int tagLength;
  private byte[] aad;
  private byte[] iv;
  private byte[] key;
  private long counter;
  /**
   * When true, the AAD and the data are not zero-padded to 16 bytes and no length blocks are
   * hashed.
   */
  private boolean streaming;
  
  public AesGcmCipher2() {
    ctr = new ChaCha203();
    ghash = new GhashEngine();
    tag = new byte[16];
    state = 0;
    dataLength = 0;
    tagLength = 128;
    encrypting = true;
    tag = new byte[16];
    aad = null;
    iv = null;
    key = null;
    counter = 0;
    streaming = false;
    reset();
  }
  
  public int reset() {
    ctr.reset();
    ghash.reset();
    state = 0;
    dataLength = 0;
    encrypting = true;
    tag = new byte[16];
    tagLength = 128;
    aad = null;
    iv = null;
    key = null;
    counter = 0;
    streaming = false;
    return 0;
  }
  
  public byte[] getTag() { 
    return this.tag;
  }
  public void setTag(byte[] tag) { 
    this.tag = tag;
  }

  public void setStreaming(boolean streaming) { 
    this.streaming = streaming;
  }
  
  /**
   * The cipher is not set up here; the next crypt does that when state is not 2. aad must be
   * non-null because processAad reads its length.
   */
  public void init(byte[] key, byte[] iv, byte[] aad, byte[] tag, int tagLength, long counter, boolean encr) throws Exception {
    this.key = key;
    this.iv = iv;
    this.aad = aad;
    this.tag = tag;
    this.tagLength = tagLength;
    this.counter = counter;
    this.encrypting = encr;
    this.ghash.clear();
  }  
  
  public byte[] encrypt(byte[] src) throws Exception {
    // The flag is set after crypt so that a later process call finishes in the same direction.
    byte[] r = crypt(src, true);
    this.encrypting = true;
    return r;
  }

  public byte[] decrypt(byte[] src) throws Exception {
    byte[] r = crypt(src, false);
    this.encrypting = false;
    return r;
  }
  
  public byte[] process(byte[] input, int inOff, int inLen) throws Exception {
    // Uses the stored tag and the direction of the last encrypt or decrypt call, which is true
    // after construction or reset.
    return this.finish(input, inOff, inLen, tag, encrypting);
  }
  
  private void initCipher(byte[] key, byte[] iv, long counter) throws Exception {
    byte[] zero = new byte[64];
    // The 64-byte zero array goes through ctr after init, and ghash.init is then given that same
    // array.
    this.ctr.init(key, iv, counter);
    this.ctr.update(zero);
    ghash.init(zero);
    state = 0;  
  }
  
  private void processAad(byte[] aad) {
    // Example: a 20-byte AAD gives off 4, so 12 zero bytes follow and the hash has seen 32 bytes.
    int off = aad.length % 16;
    ghash.update(aad, 0, aad.length);
    // Pad the AAD to a full block unless streaming.
    if(off > 0 && !this.streaming) {
      byte[] pad = new byte[16-off];
      ghash.update(pad, 0, pad.length);
    }
    state = 1;
  }
  
  private byte[] crypt(byte[] input, boolean encrypt) throws Exception {   
    // The ctr is set up again from the stored key, iv and counter, and the AAD is hashed again.
    if(state != 2) {
      initCipher(key, iv, counter);
      processAad(aad);
    }
    if(state == 1) state = 2;
    if(state != 2) throw new CryptoException("Invalid arguments.");
    if(input == null) {
      input = new byte[0];
    }
    
    dataLength += input.length;
    // When encrypting, GHASH sees the array after ctr.update; when decrypting, it sees the array
    // before it.
    if(encrypt) {
      ctr.update(input);
      this.ghash.update(input, 0, input.length);
    } else {
      this.ghash.update(input, 0, input.length);
      ctr.update(input);
    }   
    return input;
  }
  
  private byte[] finish(byte[] buf, int off, int len, byte[] tag, boolean encrypt) throws Exception {
    if(off+len > buf.length) {
      throw new Exception("Offset and length combination goes beyond bounds of array.");
    }
    byte[] input = null;
    
    input = new byte[len];
    // The copy gives ctr.update and the hash their own array, apart from buf.
    System.arraycopy(buf, off, input, 0, len);
    
    input = crypt(input, encrypt);
    if(state != 2) throw new CryptoException("Invalid arguments");
    
    if(!this.streaming) {
      byte[] block = new byte[8];
      // Example: 37 data bytes give off2 5, so 11 zero bytes pad the data to 48.
      int off2 = (int)(dataLength%16);
      if(off2 > 0) {
        byte[] pad = new byte[16-off2];
        ghash.update(pad, 0, pad.length);
      }
      // The AAD byte count and then the data byte count are hashed, each as 8 bytes written by
      // writeLong into the one reused array.
      writeLong(block, aad.length);
      ghash.update(block, 0, block.length);
      writeLong(block, dataLength);
      ghash.update(block, 0, block.length);
    }
    ghash.doFinal();
    if(encrypt) {
      if(this.tag == null) {
        this.tag = new byte[tagLength/8];
      }
      // Only the first tagLength/8 bytes of the MAC are copied, which is 16 for the default of
      // 128.
      System.arraycopy(ghash.getMac(), 0, this.tag, 0, tagLength/8);
    }else { 
      if(tag == null || tag.length == 0) {
        throw new CryptoException("tag not exists.");
      }else {
        // Decryption compares the supplied tag with the whole MAC, and a mismatch raises code
        // 2001.
        if(!ByteUtil2.equalBytes(tag, ghash.getMac())) {
          throw new CodedException2(2001, "Failed to decrypt: invalid cipher/tag.");
        }
      }
    }
    
    // Clearing state and length makes the next crypt call start a new message.
    state = 0;
    dataLength = 0;
    return input;
  }
  
  // Writes the value as 8 little-endian bytes.
  private static void writeLong(byte[] data, long value) {
    int hi = (int)(value >> 32);
    if(data == null || data.length < 8) {
      data = new byte[8];
    }
    // Example: 0x0000000100000002 gives the bytes 02 00 00 00 01 00 00 00.
    for (int i=0; i!=4; ++i) {
      data[ i]     = (byte)(value >> (i << 3));
      data[4 + i] = (byte)(hi >> (i << 3));
    }
  }
}
