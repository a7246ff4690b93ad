/*
 * Computes a Keccak sponge hash over a 5x5 state of 64-bit lanes. update collects input in buffer
 * and absorbs each full block of rateBits bytes. computeHash pads what remains, absorbs it and
 * reads hashSize bits out of the state. Each block is XORed into the state lane by lane and then
 * permuted by 24 rounds of keccakF. The version field picks the padding byte and must be set
 * before computeHash; reset clears state and buffer for a new message.
 */
package LanneTro;

public class Keccak2 extends Digest3 {
  
	protected static final byte MODE_ONE = 1;
	protected static final byte MODE_TWO = 2;
	protected static final byte MODE_FOUR = 4;
	protected static final byte MODE_FIVE = 5;
	protected static final byte MODE_SIX = 6;
	protected static final byte MODE_SEVEN = 7;
	
	protected static final int VERSION_ONE = 1;
	protected static final int VERSION_TWO = 2;
	
  protected long[][] state = null;
  protected byte[] buffer = null;
  protected int bufferPos = 0;
  protected int rateBits;
  protected int version;
	
	/**
	 * One constant per round, XORed into lane [0][0] at the end of each of the 24 rounds.
	 */
	public static final long ROUND_CONSTANTS[] = {
    0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
    0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
    0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
    0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
    0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
    0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L };
	
	public static final long ROTATION_OFFSETS[][] = {{0, 36, 3, 41, 18}, {1, 44, 10, 45, 2}, {62, 6, 43, 15, 61}, {28, 55, 25, 21, 56}, {27, 20, 39, 8, 14}};
	
	public static final int LANE_BITS = 64;
	
	public Keccak2() {
    super();
    
    this.hashSize = 512;
    // rateBits is used as a byte count: 72 bytes, nine 8-byte lanes, per absorbed block. The 512
    // output bits fit in the first 64 of those bytes.
    this.rateBits = 72;
    this.version = VERSION_ONE;

    
    try {
      reset();
    } catch (Exception e) { 
      // Implementation never throws exceptions here.
    }
  }
	
	public void setVersion(int version) {
		// Only 1 and 2 are accepted, and the version is read only by pad.
		if (version != VERSION_ONE && version != VERSION_TWO) {
			throw new ServiceException("Invalid version.");
		}
		
		this.version = version;
	}
	
	/**
	 * Copies state element by element and buffer by length into the clone's own arrays, which its
	 * constructor's reset allocated.
	 */
	protected void copyInto(Keccak2 clone) {
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        clone.state[i][j] = state[i][j];
      }
    }
    
    System.arraycopy(buffer, 0, clone.buffer, 0, buffer.length);
    clone.bufferPos = bufferPos;
    clone.rateBits = rateBits;
    clone.hashSize = hashSize;
    clone.version = version;
	}
	
	public Object clone() 
	  throws CloneNotSupportedException {
	  
    Keccak2 clone = new Keccak2();
    copyInto(clone);

    return clone;
  }
	
	protected byte[] computeHash() {
	  // Absorb the final block.
    absorb(pad(buffer, bufferPos), rateBits);
    
    // Squeeze the state.
    hashValue = new byte[hashSize / 8];
    
    for (int out = 0, y = 0; y < 5; y++) {
      for (int x = 0; x < 5; x++) {
        // Lanes are read in the same x + 5y order absorb uses, each emitting its bytes low-order
        // first, until hashSize / 8 = 64 bytes are written. Only lanes inside the rate are read.
        if (x + 5 * y < rateBits / 8) {
          long row = state[x][y];
      
          for (int i = 0; i < 8 && out < hashSize / 8; i++, out++) {
            this.hashValue[out] = (byte)row;
            row >>= 8;
          }
        }
      }
    }
    
    return this.hashValue;
	}
	
	protected void update(byte[] message, int offset, int length) {
	    if (message == null) {
        throw new NullParameterException2("data");
      }
	    
	    // Input that fits in the rest of the block just accumulates. Otherwise the buffer is
	    // topped up and absorbed, whole blocks are absorbed straight from message, and the tail is
	    // kept. With bufferPos 50 and length 100: 22 bytes fill the buffer, 72 more are absorbed
	    // directly, and 6 remain.
	    if (length < rateBits - bufferPos) {
        System.arraycopy(message, offset, buffer, bufferPos, length);
        bufferPos += length;
      } else {
        int consumed = 0;
        
        if (bufferPos > 0) {
          consumed = rateBits - bufferPos;
          
          System.arraycopy(message,offset,buffer,bufferPos,consumed);
          absorb(buffer, rateBits);
        }
        
        if (length - consumed >= rateBits) {
          // This local array holds only whole blocks; the copy further down writes into the field.
          byte[] buffer = new byte[length-consumed-(length-consumed)%rateBits];
          System.arraycopy(message, offset+consumed, buffer, 0, buffer.length);
          absorb(buffer, buffer.length);
        }
        
        bufferPos = ((length-consumed) % rateBits);
        
        if (bufferPos > 0) {
          System.arraycopy(message, offset+length-bufferPos, buffer, 0, bufferPos);
        }
      }
	}
	
	public void reset() 
	  throws QueryException {
	  
    bufferPos = 0;
    state = new long[5][];
    
    for (int i = 0; i < state.length; i++) {
      state[i] = new long[5];
    }
    
    buffer = new byte[144];
  }
	
	private byte[] pad(byte[] message, int mesLenBytes) {
			// Always adds between 1 and rateBits bytes. An empty message becomes 72 bytes with
			// 0x01 (0x06 for version two) first and 0x80 last. A message ending 71 bytes past a
			// block boundary gets a single combined byte.
			int paddedLength = mesLenBytes + rateBits - mesLenBytes % rateBits;

      byte[] paddedData = new byte[paddedLength];
      System.arraycopy(message, 0, paddedData, 0, mesLenBytes);

			if (mesLenBytes % rateBits > rateBits - 2) {
				// Only one byte left in the block: domain bits and final bit share it.
				paddedData[mesLenBytes] = version == VERSION_TWO ? (byte) 0x86 : (byte) 0x81;
			} else {
				if (version == VERSION_TWO) {
					paddedData[mesLenBytes] = 6;
				} else {
					paddedData[mesLenBytes] = 1;
				}
				
				paddedData[paddedData.length - 1] = (byte) 0x80;
			}

			return paddedData;
		}
	
	private void absorb(byte[] message, int messageLength) {
		if (messageLength % rateBits != 0) {
			throw new ServiceException("The message size must be an integral multiple of the block size.");
		}

		// width is the number of 8-byte lanes in one block, nine for a 72-byte rate.
		int width = rateBits / 8;

		for (int i = 0; i < messageLength / rateBits; i++) {
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 5; x++) {
					if (x + 5 * y < width) {
						long lane = readLane(message, (x + i * width + 5 * y) * (LANE_BITS / 8));
						state[x][y] = state[x][y] ^ lane;
					}
				}
			}

			keccakF(state);
		}
	}
	
	private static long readLane(byte[] message, int offset) {
    long lane =  ((long)(message[offset+7]&0xFF))<<56;
    lane |= ((long)(message[offset+6]&0xFF))<<48;
    lane |= ((long)(message[offset+5]&0xFF))<<40;
    lane |= ((long)(message[offset+4]&0xFF))<<32;
    lane |= ((long)(message[offset+3]&0xFF))<<24;
    lane |= ((long)(message[offset+2]&0xFF))<<16;
    lane |= ((long)(message[offset+1]&0xFF))<<8;
    lane |= ((long)(message[offset]&0xFF));
        
    return lane;
  }
	 
	private static void keccakF(long[][] state) {
    for (int i = 0; i < 24; i++) {
      keccakRound(state, ROUND_CONSTANTS[i]);
    }
  }
	
	private static void keccakRound(long[][] state, long rc) {
    long[] C = new long[5];
    long[] D = new long[5];
    long[][] B = new long[5][];
    
    for (int i = 0; i < 5; i++) {
      B[i] = new long[5];
    }
    
    /* Theta */
    for (int x = 0; x < 5; x++) {
      C[x] = state[x][0] ^ state[x][1] ^ state[x][2] ^ state[x][3] ^ state[x][4];
    }
    
    for (int x = 0; x < 5; x++) {
      // (x + 4) % 5 is x - 1 without going negative; the second term rotates C[x + 1] left by one
      // bit.
      D[x] = C[(x + 4) % 5] ^ (C[(x + 1) % 5] << 1 | C[(x+1)%5] >>> 63);
    }
    
    for (int x = 0; x < 5; x++) {
      for (int y = 0; y < 5; y++) {
        state[x][y] = state[x][y] ^ D[x];
      }
    }

    /* Rho Pi */
    for (int x = 0; x < 5; x++) {
      for (int y = 0; y < 5; y++) {
        // For offset 0 at [0][0], Java masks the shift count 64 to 0, so both halves are the lane
        // itself and the OR leaves it unchanged.
        B[y][mod(2 * x + 3 * y, 5)] = state[x][y] << (int) ROTATION_OFFSETS[x][y] | state[x][y] >>> LANE_BITS - (int) ROTATION_OFFSETS[x][y];
      }
    }
    
    /* Chi */
    for (int x = 0; x < 5; x++) {
      for (int y = 0; y < 5; y++) {
        // Java applies ~ first and & before ^, so this computes B[x][y] ^ ((~B[x+1][y]) &
        // B[x+2][y]).
        state[x][y] = B[x][y] ^ ~B[mod(x + 1, 5)][y] & B[mod(x + 2, 5)][y];
      }
    }

    /* iota */
    state[0][0] = state[0][0] ^ rc;
	}
	
	private static int mod(int i, int m) {
    if (m < 0) {
      return mod(-i, -m);
    } else {
      // Java's % keeps the sign of i, so a negative remainder is lifted into 0..m-1; mod(-1, 5)
      // returns 4.
      int r = i % m;
      
      if (r < 0) {
        r += m;
      }
      
      return r;
    }
  }
}
