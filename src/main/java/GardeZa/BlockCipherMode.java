/*
 * Wraps a block cipher in modes that subclasses fill in through the abstract encrypt, decrypt,
 * stream, counter and bypass hooks. A caller goes through process, which checks bounds, then
 * either hands everything to processBypass or trims the length and calls dispatch. The mode value
 * picks the hook, and for modes 3 and 4 the initialized flag picks between encryption and
 * decryption. Mode 5 buffers input in pending, so that state carries across calls.
 */
package GardeZa;

abstract class BlockCipherMode implements CipherInstance {
  protected boolean finished = false;
  protected boolean closed = false;
  protected int blockSize = 0;
  protected int tagSize = 0;
  protected byte[] block = null;
  protected byte[] iv = null;
  protected int mode = 2;
  protected int padding = 1;
  protected boolean bypass = false;
  protected byte[] pending = null;
  protected int pendingLength = 0;
  protected boolean initialized = true;

  /**
   * The IV is cloned, so later changes to the caller's array do not reach this instance. The
   * pending buffer holds two blocks, which is the most that processPending ever leaves in it.
   */
  protected BlockCipherMode(byte[] iv, int blockSize, int tagSize, int mode, int padding) {
    this.blockSize = blockSize;
    this.tagSize = tagSize;
    this.mode = mode;
    this.padding = padding;

    this.iv = iv != null ? iv.clone() : null;
    this.block = new byte[this.blockSize];
    this.pending = new byte[this.blockSize * 2];
    this.pendingLength = 0;
    this.initialized = true;
  }

  public int getBlockSize() {
    return blockSize;
  }

  public boolean isOpen() {
    return finished;
  }

  public boolean isFinished() {
    return closed;
  }

  public int getOutputSize() {
    return tagSize;
  }

  /**
   * Both transformBlock and processBytes only forward their arguments to process and doFinal.
   */
  public int transformBlock(byte[] data, int inOff, int inLen, byte[] result, int outOff) throws Exception { return process(data, inOff, inLen, result, outOff); }

  public byte[] processBytes(byte[] data, int inOff, int inLen) throws Exception { return doFinal(data, inOff, inLen); }

  public abstract byte[] doFinal(byte[] data, int inOff, int inLen) throws Exception;

  /**
   * For modes 3 and 4, true selects the encrypt hook and false the decrypt hook. The constructor
   * starts this flag as true.
   */
  public void setInitialized(boolean flag) {
    this.initialized = flag;
  }

  public int process(byte[] data, int inOff, int inLen,
                     byte[] result, int outOff) throws Exception {
    // The output check uses the length before trimming, so the result array must have room for the
    // whole input even when fewer bytes get written.
    if (inOff + inLen > data.length)
      throw new Exception("Input offset and length combination goes beyond bounds of array.");

    if (outOff + inLen > result.length)
      throw new Exception("Output offset and length combination goes beyond bounds of array.");

    if (bypass) {
      // Bypass mode
      processBypass(data, inOff, inLen, result, outOff);
    }
    else {
      // Trim to the block size for block oriented modes
      if (mode != 4 && mode != 3 && mode != 5)
        inLen = (inLen / blockSize) * blockSize;

      // Call sub handler appropriate for current mode
      return dispatch(data, inOff, inLen, result, outOff);
    }

    return inLen;
  }

  public int dispatch(byte[] data, int inOff, int inLen,
                      byte[] result, int outOff) throws Exception {
    if (mode == 2) {
      encryptBlocks(data, inOff, inLen, result, outOff);
    }
    else if (mode == 1) {
      decryptBlocks(data, inOff, inLen, result, outOff);
    }
    else if (mode == 3) {
      if (initialized) {
        encryptStream(data, inOff, inLen, result, outOff);
      }
      else {
        decryptStream(data, inOff, inLen, result, outOff);
      }
    }
    else if (mode == 4) {
      if (initialized) {
        encryptCounter(data, inOff, inLen, result, outOff);
      }
      else {
        decryptCounter(data, inOff, inLen, result, outOff);
      }
    }
    else if (mode == 5) {
      return processPending(data, inOff, inLen, result, outOff);
    }

    return inLen;
  }

  /**
   * Passes on whole blocks, except those needed to keep the last one or two blocks held back, and
   * returns how many bytes it wrote. With blockSize 16, pendingLength 10 and inLen 30, the total
   * is 40, which is more than 32. So count becomes 16, the first 16 bytes go to decryptBlocks, and
   * the remaining 24 bytes stay pending.
   */
  protected int processPending(byte[] data, int inOff, int inLen,
                               byte[] output, int outOff) throws Exception {
    int count = 0;

    // Keep at most two blocks pending
    while(pendingLength + inLen - count > 2 * blockSize) {
      count += blockSize;
    }

    if (count > 0) {
      // There is enough data to write out
      byte[] combined = new byte[pendingLength + inLen];
      // Build combined array of pending and new data
      System.arraycopy(pending, 0, combined, 0, pendingLength);
      System.arraycopy(data, inOff, combined, pendingLength, inLen);
      // Process first count bytes
      decryptBlocks(combined, 0, count, output, outOff);
      // Move the remaining bytes to pending
      pendingLength = combined.length - count;
      System.arraycopy(combined, count, pending, 0, pendingLength);
    }
    else {
      // Reaching this branch means pendingLength + inLen is at most two blocks, so the copy fits
      // in pending.
      System.arraycopy(data, inOff, pending, pendingLength, inLen);
      pendingLength += inLen;
    }

    return count;
  }

  protected abstract void encryptBlocks(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

  protected abstract void decryptBlocks(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

  protected abstract void encryptStream(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

  protected abstract void decryptStream(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

  protected abstract void encryptCounter(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

  protected abstract void decryptCounter(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

  protected abstract void processBypass(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;
}
