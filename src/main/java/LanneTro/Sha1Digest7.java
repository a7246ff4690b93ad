package LanneTro;

/**
 * Incremental SHA-1 over 64-byte blocks; finish() pads the message, appends the 64-bit bit length
 * and returns a 20-byte big-endian digest.
 */
public class Sha1Digest7
extends DigestBase
{
  private static final int ROUND_CONSTANTS[] = {
    0x5A827999,
    0x6ED9EBA1,
    0x8F1BBCDC,
    0xCA62C1D6
  };

  /**
   * Only digest[0..4] are read or written by the hash; the remaining slots are copied by clone()
   * but never used.
   */
  private int digest[]; //stores current hash value
  private int bufferOffset; //number of bytes currently held in buffer
  private byte buffer[]; //64 bytes of data
  /**
   * A 64-bit bit count split across two ints, with the low word treated as unsigned when it
   * carries.
   */
  private int bitCountHigh; //bit count = (high << 32) + low
  private int bitCountLow;
  private boolean digested;
  private int schedule[]; //schedule used to store 80 int values of expanded message schedule

  /**
   * digestLength is in bits: 160 bits gives the 20 bytes that finish() emits.
   */
  public Sha1Digest7()
  {
    digestLength = 160;

    digest = new int[20];
    bufferOffset = 0;
    buffer = new byte[64];
    bitCountHigh = 0;
    bitCountLow = 0;
    digested = false;
    schedule = new int[80];

    try
    {
      // reset() loads the SHA-1 initial hash words; the declared exception is never thrown by the
      // body shown.
      reset();
    }
    catch(Exception e)
    {
      //won't happen
    }
  }


  /**
   * Builds a fresh instance and copies every array element-wise, so the clone and the original
   * never share buffers.
   */
  public Object clone()
  throws CloneNotSupportedException
  {
    Sha1Digest7 output = new Sha1Digest7();
    for (int i = 0; i < 20; i++)
    {
      output.digest[i] = this.digest[i];
    }

    output.bufferOffset = this.bufferOffset;
    for (int i = 0; i < this.buffer.length; i++)
    {
      output.buffer[i] = this.buffer[i];
    }

    output.bitCountHigh = this.bitCountHigh;
    output.bitCountLow = this.bitCountLow;
    output.digested = this.digested;

    for (int i = 0; i < this.schedule.length; i++)
    {
      output.schedule[i] = this.schedule[i];
    }

    return output;
  }

  
  public void reset()
  throws CryptoException3
  {
    bitCountHigh = 0;
    bitCountLow = 0;
    bufferOffset = 0;
    digest[0] = 0x67452301;
    digest[1] = 0xEFCDAB89;
    digest[2] = 0x98BADCFE;
    digest[3] = 0x10325476;
    digest[4] = 0xC3D2E1F0;
    digested = false;
  }

  
  protected byte[] finish()
  {
    // Padding happens only once, so calling finish() twice returns the same bytes instead of
    // hashing the padding again.
    if (!digested)
    {
      padBuffer();

      // Clears leftover message bytes from the buffer after the last block is processed.
      for(int i=0;i<64;i++)
        buffer[i] = 0;

      bitCountHigh = 0;
      bitCountLow = 0;
      digested = true;
    }

    digestValue = new byte[20];

    for (int i=0; i<20; i++)
      digestValue[i] = (byte) ((digest[i >>> 2]) >>> ((3 - (i & 3)) << 3));

    return digestValue;
  }


  /**
   * Absorbs input in chunks that fill the 64-byte buffer; each full buffer is compressed right
   * away and then bufferOffset is reset to 0.
   */
  protected void update(byte input[], int offset, int length)
  {
    int copyLen = 0;
    
    if (input == null)
    {
      throw new NullParameterException("data");
    }

    while (length > 0)
    {
      copyLen = Math.min(length, 64 - bufferOffset);

      System.arraycopy(input, offset, buffer, bufferOffset, copyLen);
      offset += copyLen;
      length -= copyLen;
      bufferOffset += copyLen;

      // Counts bits, not bytes: 64 bytes adds 512 to the low word.
      int newBitCountLow = bitCountLow + copyLen * 8;

      // The low word is read as unsigned, so a change of sign from negative to non-negative means
      // the add wrapped past 2^32 and must carry into the high word.
      if (bitCountLow < 0 && newBitCountLow >= 0)
      {
        bitCountHigh++;
        // When the high word also wraps past 2^64 bits, the method stops absorbing and drops the
        // rest of this input.
        if (bitCountHigh == 0)
        {
          return;
        }
      }
      bitCountLow = newBitCountLow;

      if (bufferOffset == 64)
      {
        processBlock();
      }
    }
  }


  private void processBlock()
  {
    //expand 64 byte data block into 80 32-bit words
    for (int i = 0; i < 16; i++)
    {
      // Packs four bytes big-endian into one word; the masks strip the sign extension that
      // byte-to-int promotion produces.
      schedule[i]  = (buffer[i * 4] << 24) & 0xFF000000;
      schedule[i] |= (buffer[i * 4 + 1] << 16) & 0xFF0000;
      schedule[i] |= (buffer[i * 4 + 2] << 8) & 0xFF00;
      schedule[i] |= buffer[i * 4 + 3] & 0xFF;
    }

    for(int i = 16; i < 80; i++)
    {
      int bits = (schedule[i-3] ^ schedule[i-8] ^ schedule[i-14] ^ schedule[i-16]);
      schedule[i] = (bits << 1 | bits >>> (32 - 1)); //rotate left by 1 bit
    }

    //initialize 5 working variables with current hash value
    int a = digest[0];
    int b = digest[1];
    int c = digest[2];
    int d = digest[3];
    int e = digest[4];
    int temp;
        
    //first round of 80-step compression function
    for(int i = 0; i < 20; i++)
    {
      //get temporary word
      temp = (((a << 5) | (a >>> (32 - 5))) + ((b & c) | (~b & d)) + e + schedule[i] + ROUND_CONSTANTS[0]);
      e = d;
      d = c;
      c = (b << 30) | (b >>> (32 - 30));
      b = a;
      a = temp;
    }

    //second round of 80-step compression function
    for(int i = 20; i < 40; i++)
    {
      //get temporary word
      temp = (((a << 5) | (a >>> (32 - 5))) + (b ^ c ^ d) + e + schedule[i] + ROUND_CONSTANTS[1]);
      e = d;
      d = c;
      c = (b << 30) | (b >>> (32 - 30));
      b = a;
      a = temp;
    }

    //third round of 80-step compression function
    for(int i = 40; i < 60; i++)
    {
      //get temporary word
      temp = ((((a << 5) | (a >>> (32 - 5))) + ((b & c) | (b & d) | (c & d)) + e + schedule[i] +
        ROUND_CONSTANTS[2]));
      e = d;
      d = c;
      c = (b << 30) | (b >>> (32 - 30));
      b = a;
      a = temp;
    }

    //fourth round of 80-step compression function
    for(int i = 60; i < 80; i++)
    {
      //get temporary word
      temp = (((a << 5) | (a >>> (32 - 5))) + (b ^ c ^ d) + e + schedule[i] + ROUND_CONSTANTS[3]);
      e = d;
      d = c;
      c = (b << 30) | (b >>> (32 - 30));
      b = a;
      a = temp;
    }

    // Adds the working variables into the running hash modulo 2^32, as SHA-1 requires between
    // blocks.
    digest[0] += a;
    digest[1] += b;
    digest[2] += c;
    digest[3] += d;
    digest[4] += e;
    // The block is consumed, so the next update() starts filling the buffer from offset 0.
    bufferOffset = 0;
  }

  
  /**
   * Appends 0x80, zero-fills to byte 56, then writes the bit count big-endian into bytes 56 to 63.
   */
  private void padBuffer()
  {
    //append 1 to end of message
    if (bufferOffset > 55)
    {
      // With more than 55 bytes already buffered, the 0x80 byte plus the 8-byte length cannot fit,
      // so an extra block is processed first. For example, 60 buffered bytes need a second block.
      buffer[bufferOffset++] = (byte)0x80;

      //pad out to 64 bytes
      while(bufferOffset < 64)
        buffer[bufferOffset++] = 0;

      //process padded block
      processBlock();

      //pad out to 56 bytes
      while (bufferOffset < 56)
        buffer[bufferOffset++] = 0;
    }
    else
    {
      buffer[bufferOffset++] = (byte)0x80;
      //pad out to 56 bytes
      while (bufferOffset < 56)
        buffer[bufferOffset++] = 0;
    }

    //append the bit count to the end of the message
    buffer[56] = (byte) (bitCountHigh >>> 24);
    buffer[57] = (byte) (bitCountHigh >>> 16);
    buffer[58] = (byte) (bitCountHigh >>> 8);
    buffer[59] = (byte) bitCountHigh;
    buffer[60] = (byte) (bitCountLow >>>24);
    buffer[61] = (byte) (bitCountLow >>> 16);
    buffer[62] = (byte) (bitCountLow >>> 8);
    buffer[63] = (byte) bitCountLow;

    //processs final padded block
    processBlock();
  }
}
