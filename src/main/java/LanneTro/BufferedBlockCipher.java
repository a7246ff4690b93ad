/*
 * Abstract base for a block cipher whose per-block work is left to subclass hooks. Callers go
 * through processInto, which checks array bounds and hands everything to processDirect when direct
 * is set. Otherwise it trims len to whole blocks (except in modes 3, 4 and 5), and processBlocks
 * then picks a hook by mode, with encrypting choosing the direction in modes 3 and 4. Mode 5 keeps
 * unprocessed bytes in pending between calls, so one instance carries stream state from call to
 * call.
 */
package LanneTro;

abstract class BufferedBlockCipher
  implements BlockTransform, BlockTransform2, StreamCodec
{
  protected boolean started = false;

  protected boolean finished = false;

  protected int blockSize = 0;

  protected int outputSize = 0;

  protected byte[] workingBlock = null;

  protected byte[] key = null;

  protected int mode = 2;

  protected int padding = 1;

  protected boolean direct = false;

  protected byte[] pending = null;

  protected int pendingLength = 0;

  protected boolean encrypting = true;

  protected BufferedBlockCipher(byte[] key, int blockSize, int outputSize, int mode, int padding)
  {
    this.blockSize = blockSize;
    this.outputSize = outputSize;
    this.mode = mode;
    this.padding = padding;
    // The key is cloned, so later changes to the caller's array do not reach this instance; a null
    // key stays null.
    this.key = (key != null ? key.clone() : null);

    this.workingBlock = new byte[this.blockSize];

    // Sized for two blocks, because processBuffered keeps at most 2 * blockSize bytes between
    // calls, so appending to this array never overruns it.
    this.pending = new byte[this.blockSize * 2];
    this.pendingLength = 0;

    this.encrypting = true;
  }

  public int getInputSize() {
    return this.blockSize;
  }

  public int getBlockSize() { return getInputSize(); }

  public int transform(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception { return processInto(input, inOff, len, output, outOff); }

  public byte[] doFinal(byte[] input, int inOff, int len) throws Exception { return process(input, inOff, len); }

  public boolean needsInput() { return this.started; }

  public boolean isFinished() { return this.finished; }

  public byte[] transformAll(byte[] input, int inOff, int len) throws Exception { return process(input, inOff, len); }

  public int getOutputSize()
  {
    return this.outputSize;
  }

  public void setEncrypting(boolean encrypting) {
    this.encrypting = encrypting;
  }

  public int processInto(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception
  {
    // The output check uses the untrimmed len, so output must have room for len bytes even when
    // fewer will be written.
    if (inOff + len > input.length) {
      throw new Exception("Input offset and length combination goes beyond bounds of array.");
    }

    if (outOff + len > output.length) {
      throw new Exception("Output offset and length combination goes beyond bounds of array.");
    }

    if (this.direct) {
      processDirect(input, inOff, len, output, outOff);
      // The direct path returns len unchanged, with no block trimming or mode dispatch.
      return len;
    }

    if ((this.mode != 4) && (this.mode != 3) && (this.mode != 5)) {
      // Outside modes 3, 4 and 5, len is rounded down to whole blocks and any remainder is dropped.
      // With a 16-byte block, 40 bytes become 32.
      len = len / this.blockSize * this.blockSize;
    }
    return processBlocks(input, inOff, len, output, outOff);
  }

  public int processBlocks(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception
  {
    // Modes 1 to 4 return len, the byte count the hook was given, while mode 5 returns the count
    // actually processed; any other mode value runs no hook but still returns len.
    if (this.mode == 2)
      processModeTwo(input, inOff, len, output, outOff);
    else if (this.mode == 1)
      processModeOne(input, inOff, len, output, outOff);
    else if (this.mode == 3) {
      if (this.encrypting) {
        encryptModeThree(input, inOff, len, output, outOff);
      }
      else {
        decryptModeThree(input, inOff, len, output, outOff);
      }
    } else if (this.mode == 4) {
      if (this.encrypting) {
        encryptModeFour(input, inOff, len, output, outOff);
      }
      else {
        decryptModeFour(input, inOff, len, output, outOff);
      }
    } else if (this.mode == 5) {
      return processBuffered(input, inOff, len, output, outOff);
    }return len;
  }

  protected int processBuffered(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception
  {
    // blocks counts bytes and grows one block at a time while more than two blocks would remain.
    // With blockSize 16, nothing pending and len 40: 40 > 32 gives 16, then 24 is not above 32, so
    // 16 bytes go to processModeOne and 24 stay pending. A following call with 10 bytes sees 34,
    // processes 16 and keeps 18.
    int blocks = 0;
    while (this.pendingLength + len - blocks > 2 * this.blockSize) {
      blocks += this.blockSize;
    }

    if (blocks > 0) {
      // Pending bytes come first, so stream order is kept when old and new input are joined.
      byte[] joined = new byte[this.pendingLength + len];
      System.arraycopy(this.pending, 0, joined, 0, this.pendingLength);
      System.arraycopy(input, inOff, joined, this.pendingLength, len);
      processModeOne(joined, 0, blocks, output, outOff);
      this.pendingLength = (joined.length - blocks);
      System.arraycopy(joined, blocks, this.pending, 0, this.pendingLength);
    }
    else
    {
      // Reached only when pendingLength + len is at most 2 * blockSize, which fits the pending
      // array; nothing is written and 0 is returned.
      System.arraycopy(input, inOff, this.pending, this.pendingLength, len);
      this.pendingLength += len;
    }

    return blocks;
  }

  protected abstract void processModeTwo(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

  protected abstract void processModeOne(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

  protected abstract void encryptModeThree(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

  protected abstract void decryptModeThree(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

  protected abstract void encryptModeFour(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

  protected abstract void decryptModeFour(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

  protected abstract void processDirect(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;
}
