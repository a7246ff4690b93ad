package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a BZip2 stream (OpenPGP compression algorithm 3) read byte by byte from the given input:
 * init() reads the stream header, read() gives the decoded bytes one at a time and -1 after the
 * end-of-stream marker.
 */
class InflateReader {
  private static final long BLOCK_MAGIC = 0x314159265359L;
  private static final long END_MAGIC = 0x177245385090L;
  private static final int MAX_GROUPS = 6;
  private static final int GROUP_SIZE = 50;
  private static final int MAX_CODE_LENGTH = 20;

  private InputStream input;
  private int bitBuffer = 0;
  private int bitCount = 0;
  private int blockSize = 0;
  private boolean ended = false;

  // The current block after the inverse Burrows-Wheeler transform: each entry holds a byte in its
  // low 8 bits and the index of the next entry above them.
  private int[] block = null;
  private int blockLength = 0;
  private int blockRead = 0;
  private int nextIndex = 0;
  private int blockCrc = 0;
  private int computedCrc = 0;
  private int streamCrc = 0;

  // State of the final run-length stage: four equal bytes are followed by a repeat count.
  private int lastByte = -1;
  private int sameCount = 0;
  private int repeatLeft = 0;

  private static final int[] CRC_TABLE = new int[256];

  static {
    for (int i = 0; i < 256; i++) {
      int c = i << 24;
      for (int k = 0; k < 8; k++) {
        c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04c11db7 : c << 1;
      }
      CRC_TABLE[i] = c;
    }
  }

  public InflateReader(InputStream input) {
    this.input = input;
  }

  /** Reads the "BZh" header and its block size digit, then the first block. */
  public void init() throws IOException {
    if (readBits(8) != 'B' || readBits(8) != 'Z' || readBits(8) != 'h') {
      throw new IOException("Not a BZip2 stream.");
    }
    int level = readBits(8) - '0';
    if (level < 1 || level > 9) {
      throw new IOException("Bad BZip2 block size.");
    }
    blockSize = level * 100000;
    block = new int[blockSize];
    readBlock();
  }

  /** Gives the next decoded byte, or -1 at the end of the stream. */
  public int read() throws IOException {
    while (!ended) {
      if (repeatLeft > 0) {
        repeatLeft--;
        updateCrc(lastByte);
        return lastByte;
      }
      if (blockRead < blockLength) {
        nextIndex = block[nextIndex];
        int b = nextIndex & 0xff;
        nextIndex >>>= 8;
        blockRead++;
        if (sameCount == 4) {
          // this byte is the count of further repeats of the last one
          repeatLeft = b;
          sameCount = 0;
          continue;
        }
        if (b == lastByte) {
          sameCount++;
        } else {
          lastByte = b;
          sameCount = 1;
        }
        updateCrc(b);
        return b;
      }
      endBlock();
      readBlock();
    }
    return -1;
  }

  private void updateCrc(int b) {
    computedCrc = (computedCrc << 8) ^ CRC_TABLE[((computedCrc >>> 24) ^ b) & 0xff];
  }

  private void endBlock() throws IOException {
    if (~computedCrc != blockCrc) {
      throw new IOException("BZip2 block CRC error.");
    }
    streamCrc = ((streamCrc << 1) | (streamCrc >>> 31)) ^ blockCrc;
  }

  private int readBits(int count) throws IOException {
    while (bitCount < count) {
      int b = input.read();
      if (b < 0) {
        throw new IOException("Unexpected end of BZip2 stream.");
      }
      bitBuffer = (bitBuffer << 8) | (b & 0xff);
      bitCount += 8;
    }
    bitCount -= count;
    return (bitBuffer >>> bitCount) & ((1 << count) - 1);
  }

  private boolean readBit() throws IOException {
    return readBits(1) != 0;
  }

  /** Reads and decodes the next block, or the end-of-stream marker and its combined CRC. */
  private void readBlock() throws IOException {
    long magic = ((long) readBits(24) << 24) | readBits(24);
    if (magic == END_MAGIC) {
      int crc = readBits(16) << 16 | readBits(16);
      if (crc != streamCrc) {
        throw new IOException("BZip2 stream CRC error.");
      }
      ended = true;
      return;
    }
    if (magic != BLOCK_MAGIC) {
      throw new IOException("Bad BZip2 block header.");
    }
    blockCrc = readBits(16) << 16 | readBits(16);
    computedCrc = -1;
    if (readBit()) {
      throw new IOException("Randomised BZip2 blocks are not supported.");
    }
    int origPtr = readBits(24);

    // the bytes in use, as a 16 x 16 bitmap
    int[] symbolToByte = new int[256];
    int inUse = 0;
    int ranges = readBits(16);
    for (int i = 0; i < 16; i++) {
      if ((ranges & (0x8000 >>> i)) != 0) {
        int bits = readBits(16);
        for (int j = 0; j < 16; j++) {
          if ((bits & (0x8000 >>> j)) != 0) {
            symbolToByte[inUse++] = i * 16 + j;
          }
        }
      }
    }
    if (inUse == 0) {
      throw new IOException("Bad BZip2 block.");
    }
    int alphaSize = inUse + 2;

    int groups = readBits(3);
    int selectorCount = readBits(15);
    if (groups < 2 || groups > MAX_GROUPS || selectorCount < 1) {
      throw new IOException("Bad BZip2 block.");
    }
    byte[] selectors = new byte[selectorCount];
    byte[] groupOrder = new byte[groups];
    for (int i = 0; i < groups; i++) {
      groupOrder[i] = (byte) i;
    }
    for (int i = 0; i < selectorCount; i++) {
      int j = 0;
      while (readBit()) {
        j++;
        if (j >= groups) {
          throw new IOException("Bad BZip2 selector.");
        }
      }
      // selectors are move-to-front coded
      byte g = groupOrder[j];
      System.arraycopy(groupOrder, 0, groupOrder, 1, j);
      groupOrder[0] = g;
      selectors[i] = g;
    }

    // code lengths of each table, delta coded, and the canonical decoding tables built from them
    int[][] limit = new int[groups][MAX_CODE_LENGTH + 2];
    int[][] base = new int[groups][MAX_CODE_LENGTH + 2];
    int[][] perm = new int[groups][alphaSize];
    int[] minLength = new int[groups];
    for (int t = 0; t < groups; t++) {
      int[] lengths = new int[alphaSize];
      int length = readBits(5);
      for (int s = 0; s < alphaSize; s++) {
        while (true) {
          if (length < 1 || length > MAX_CODE_LENGTH) {
            throw new IOException("Bad BZip2 code length.");
          }
          if (!readBit()) {
            break;
          }
          length += readBit() ? -1 : 1;
        }
        lengths[s] = length;
      }
      int min = MAX_CODE_LENGTH;
      for (int s = 0; s < alphaSize; s++) {
        min = Math.min(min, lengths[s]);
      }
      minLength[t] = min;
      int p = 0;
      int code = 0;
      for (int len = 1; len <= MAX_CODE_LENGTH; len++) {
        base[t][len] = p - code;
        for (int s = 0; s < alphaSize; s++) {
          if (lengths[s] == len) {
            perm[t][p++] = s;
            code++;
          }
        }
        // the largest code of this length, plus one
        limit[t][len] = code;
        code <<= 1;
      }
    }

    // Huffman symbols -> move-to-front indices with zero runs -> bytes
    int[] counts = new int[256];
    byte[] mtf = new byte[256];
    for (int i = 0; i < 256; i++) {
      mtf[i] = (byte) i;
    }
    int endOfBlock = inUse + 1;
    int length = 0;
    int groupLeft = 0;
    int selector = 0;
    int table = 0;
    int run = 0;
    int runWeight = 1;
    while (true) {
      if (groupLeft == 0) {
        if (selector >= selectorCount) {
          throw new IOException("Bad BZip2 block.");
        }
        table = selectors[selector++];
        groupLeft = GROUP_SIZE;
      }
      groupLeft--;
      int len = minLength[table];
      int code = readBits(len);
      while (code >= limit[table][len]) {
        len++;
        if (len > MAX_CODE_LENGTH) {
          throw new IOException("Bad BZip2 Huffman code.");
        }
        code = (code << 1) | readBits(1);
      }
      int symbol = perm[table][code + base[table][len]];

      if (symbol <= 1) {
        // RUNA and RUNB write the run length in bijective base 2
        run += (symbol + 1) * runWeight;
        runWeight <<= 1;
        if (run > blockSize) {
          throw new IOException("Bad BZip2 run.");
        }
        continue;
      }
      if (run > 0) {
        int b = symbolToByte[mtf[0] & 0xff];
        if (length + run > blockSize) {
          throw new IOException("Bad BZip2 block length.");
        }
        counts[b] += run;
        while (run-- > 0) {
          block[length++] = b;
        }
        run = 0;
        runWeight = 1;
      }
      if (symbol == endOfBlock) {
        break;
      }
      int index = symbol - 1;
      byte m = mtf[index];
      System.arraycopy(mtf, 0, mtf, 1, index);
      mtf[0] = m;
      int b = symbolToByte[m & 0xff];
      if (length >= blockSize) {
        throw new IOException("Bad BZip2 block length.");
      }
      counts[b]++;
      block[length++] = b;
    }
    if (origPtr >= length) {
      throw new IOException("Bad BZip2 block origin.");
    }

    // inverse Burrows-Wheeler transform: link each entry to the one that follows it
    int[] start = new int[256];
    for (int i = 0, sum = 0; i < 256; i++) {
      start[i] = sum;
      sum += counts[i];
    }
    for (int i = 0; i < length; i++) {
      int b = block[i] & 0xff;
      block[start[b]++] |= i << 8;
    }
    nextIndex = block[origPtr] >>> 8;
    blockLength = length;
    blockRead = 0;
    lastByte = -1;
    sameCount = 0;
    repeatLeft = 0;
  }
}
