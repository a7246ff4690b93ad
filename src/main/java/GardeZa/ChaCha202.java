package GardeZa;

/**
 * The stream cipher algorithm ChaCha.
 */
public class ChaCha202 {
    
    /**
     * The four fixed ChaCha constant words occupy state words 0 to 3.
     */
    private static final int[] sigma = new int[] {
        0x61707865, 0x3320646e, 0x79622d32, 0x6b206574
    };
    
    private int[] state = new int[16];
    private int[] workingState = new int[16];
    
    private byte[] keystream = new byte[64];
    /**
     * Offset into the current 64-byte keystream block; 0 means a new block is generated before the
     * next byte.
     */
    private int keystreamPos = 0;    
    
    private long byteCount = 0L;    
    
    /**
     * Creates the cipher with a cleared state.
     */
    public ChaCha202() {
        reset();
    }    
    
    /**
     * Reset the object for reuse.
     */
    public void reset() {
        for (int i=0;i<16;i++) {
            workingState[i] = state[i] = 0;
        }
        
        for (int i=0;i<64;i++) {
            keystream[i] = 0;
        }
        
        keystreamPos = 0;
        
        byteCount = 0L;
    }
    
    /**
     * Initialize the cipher with the given key, nonce, and counter.
     * @param key    The 32-byte key data.
     * @param nonce  The 12-byte or 8-byte nonce data.
     * @param counter The initial counter. Normally 0.
     */
    public void init(byte [] key, byte [] nonce, long counter) {
        keystreamPos = 0;
        setupState(state, key, nonce, counter);
    }
    
    /**
     * Encrypts or decrypts the bytes in place. The same call is used
     * for both directions.
     */
    public void update(byte [] bytes) throws CryptoException3 {
        xorKeystream(bytes, state, workingState, keystream, keystreamPos);
        // Keeping the position modulo 64 lets successive calls continue the same keystream, e.g.
        // 70 bytes then more starts at offset 6 of block two.
        keystreamPos += bytes.length;
        keystreamPos %= 64;
        // now the bytes are overwritten
    }
    
    /**
     * Encrypts or decrypts the bytes in place. The same call is used
     * for both directions.
     */
    public void processBytes(byte [] bytes) throws CryptoException3 {
        xorKeystream(bytes, state, workingState, keystream, keystreamPos);
        keystreamPos += bytes.length;
        keystreamPos %= 64;
        // now the bytes are overwritten
    }
    
    /**
     * Generates a 64 byte keystream block using the provide input.
     */
    private static void chachaRounds(
        int  srcRounds, 
        int [] srcInput, 
        int [] iptWorking, 
        byte [] srcOutput
    ) {
        // lets create a working buffer to do our work with
        System.arraycopy(srcInput, 0, iptWorking, 0, 16);
        
        // run our rounds
        for (int i = srcRounds; i > 0; i -= 2) {
            iptWorking[0] += iptWorking[4];
            iptWorking[12] = rotateLeft(iptWorking[12] ^ iptWorking[0],16);
            iptWorking[8] += iptWorking[12];
            iptWorking[4] = rotateLeft(iptWorking[4] ^ iptWorking[8], 12);
            iptWorking[0] += iptWorking[4];
            iptWorking[12] = rotateLeft(iptWorking[12] ^ iptWorking[0], 8);
            iptWorking[8] += iptWorking[12];
            iptWorking[4] = rotateLeft(iptWorking[4] ^ iptWorking[8], 7);
            iptWorking[1] += iptWorking[5];
            iptWorking[13] = rotateLeft(iptWorking[13] ^ iptWorking[1], 16);
            iptWorking[9] += iptWorking[13];
            iptWorking[5] = rotateLeft(iptWorking[5] ^ iptWorking[9], 12);
            iptWorking[1] += iptWorking[5];
            iptWorking[13] = rotateLeft(iptWorking[13] ^ iptWorking[1], 8);
            iptWorking[9] += iptWorking[13];
            iptWorking[5] = rotateLeft(iptWorking[5] ^ iptWorking[9], 7);
            iptWorking[2] += iptWorking[6];
            iptWorking[14] = rotateLeft(iptWorking[14] ^ iptWorking[2], 16);
            iptWorking[10] += iptWorking[14];
            iptWorking[6] = rotateLeft(iptWorking[6] ^ iptWorking[10], 12);
            iptWorking[2] += iptWorking[6];
            iptWorking[14] = rotateLeft(iptWorking[14] ^ iptWorking[2], 8);
            iptWorking[10] += iptWorking[14];
            iptWorking[6] = rotateLeft(iptWorking[6] ^ iptWorking[10], 7);
            iptWorking[3] += iptWorking[7];
            iptWorking[15] = rotateLeft(iptWorking[15] ^ iptWorking[3], 16);
            iptWorking[11] += iptWorking[15];
            iptWorking[7] = rotateLeft(iptWorking[7] ^ iptWorking[11], 12);
            iptWorking[3] += iptWorking[7];
            iptWorking[15] = rotateLeft(iptWorking[15] ^ iptWorking[3], 8);
            iptWorking[11] += iptWorking[15];
            iptWorking[7] = rotateLeft(iptWorking[7] ^ iptWorking[11], 7);
            iptWorking[0] += iptWorking[5];
            iptWorking[15] = rotateLeft(iptWorking[15] ^ iptWorking[0], 16);
            iptWorking[10] += iptWorking[15];
            iptWorking[5] = rotateLeft(iptWorking[5] ^ iptWorking[10], 12);
            iptWorking[0] += iptWorking[5];
            iptWorking[15] = rotateLeft(iptWorking[15] ^ iptWorking[0], 8);
            iptWorking[10] += iptWorking[15];
            iptWorking[5] = rotateLeft(iptWorking[5] ^ iptWorking[10], 7);
            iptWorking[1] += iptWorking[6];
            iptWorking[12] = rotateLeft(iptWorking[12] ^ iptWorking[1], 16);
            iptWorking[11] += iptWorking[12];
            iptWorking[6] = rotateLeft(iptWorking[6] ^ iptWorking[11], 12);
            iptWorking[1] += iptWorking[6];
            iptWorking[12] = rotateLeft(iptWorking[12] ^ iptWorking[1], 8);
            iptWorking[11] += iptWorking[12];
            iptWorking[6] = rotateLeft(iptWorking[6] ^ iptWorking[11], 7);
            iptWorking[2] += iptWorking[7];
            iptWorking[13] = rotateLeft(iptWorking[13] ^ iptWorking[2], 16);
            iptWorking[8] += iptWorking[13];
            iptWorking[7] = rotateLeft(iptWorking[7] ^ iptWorking[8], 12);
            iptWorking[2] += iptWorking[7];
            iptWorking[13] = rotateLeft(iptWorking[13] ^ iptWorking[2], 8);
            iptWorking[8] += iptWorking[13];
            iptWorking[7] = rotateLeft(iptWorking[7] ^ iptWorking[8], 7);
            iptWorking[3] += iptWorking[4];
            iptWorking[14] = rotateLeft(iptWorking[14] ^ iptWorking[3], 16);
            iptWorking[9] += iptWorking[14];
            iptWorking[4] = rotateLeft(iptWorking[4] ^ iptWorking[9], 12);
            iptWorking[3] += iptWorking[4];
            iptWorking[14] = rotateLeft(iptWorking[14] ^ iptWorking[3], 8);
            iptWorking[9] += iptWorking[14];
            iptWorking[4] = rotateLeft(iptWorking[4] ^ iptWorking[9], 7);
        }
        // Adding the input words back after the rounds is part of the ChaCha block function;
        // without it the output would be invertible.
        for (int i=0;i<16;i++) {
            writeLe32(iptWorking[i] + srcInput[i], srcOutput, i*4);
        }
    }    
    
    /**
     * Read unsigned int32, little endian.
     */
    private static 
    int readLe32(byte [] bytes, int offset) {
        return (bytes[offset] & 0xff)
        | ((bytes[offset + 1] << 8) & 0xff00)
        | ((bytes[offset + 2] << 16) & 0xff0000)
        | ((bytes[offset + 3] << 24) & 0xff000000);
    }
    
    
    /**
     * Write unsigned int32 input, little endian.
     */
    public static
    void writeLe32(int num, byte [] output, int offset) {
        output[offset++] = (byte) num;              // 7:0
        output[offset++] = (byte) (num >>> 8);      // 15:8
        output[offset++] = (byte) (num >>> 16);     // 23:16
        output[offset++] = (byte) (num >>> 24);     // 31:24
    }
    
    /**
     * Rotates the bits of num left by offset.
     */
    private static 
    int rotateLeft(int num, int offset) {
        // Java masks shift counts to 5 bits, so shifting by -offset equals shifting by 32 -
        // offset.
        return (num << offset) | (num >>> (-offset));
    }
    
    /**
     * The ChaCha state is 4 fixed constants + cipher Key + counter + nonce
     * The constants are {@code {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574}}
     * The nonce is 12 or 8 bytes.
     */
    public static
    void setupState(int [] state, byte [] key, byte [] nonce, long counter) {
        // 4 constants
        System.arraycopy(sigma, 0, state, 0, 4); // places sigma in first 4 elements
        
        // 8 key words, 4-11
        state[4] = readLe32(key, 0);
        state[5] = readLe32(key, 4);
        state[6] = readLe32(key, 8);
        state[7] = readLe32(key, 12);
        state[8] = readLe32(key, 16);
        state[9] = readLe32(key, 20);
        state[10] = readLe32(key, 24);
        state[11] = readLe32(key, 28);
        
        // 12-byte nonce: 32-bit counter in word 12, nonce in words 13-15
        if (nonce.length == 12) {
            // With a 12-byte nonce only the low 32 bits of the counter are used.
            state[12] = (int) counter;
            state[13] = readLe32(nonce, 0);
            state[14] = readLe32(nonce, 4);
            state[15] = readLe32(nonce, 8);
        }
        // 8-byte nonce: 64-bit counter in words 12-13, nonce in words 14-15
        else if (nonce.length == 8) {
            // With an 8-byte nonce the low counter half goes in word 12 and the high half in word
            // 13.
            state[12] = (int) counter;
            state[13] = (int) (counter >>> 32);
            state[14] = readLe32(nonce, 0);
            state[15] = readLe32(nonce, 4);
        }
    }
    
    /**
     * To do encryption and decryption, just run the {@code dataToEncryptOrDecrypt} through this.
     * Output is written to the same buffer.
     * 
     * @param dataToEncryptOrDecrypt - input data
     * @param state - encryption state
     * @param workingState - working space for de/encryption
     * @param keystream - output keystream
     * @param keystreamPos - this is by how much we advance in keystream so that we can continue
     */
    static
    void xorKeystream (
        byte [] dataToEncryptOrDecrypt, int [] state, 
        int [] workingState, byte [] keystream, int keystreamPos
    ) throws CryptoException3 {
    
        for (int i=0; i<dataToEncryptOrDecrypt.length; i++) {
            int keystreamIdx = (i + keystreamPos) % 64;
            
            // generate the next keystream block at each block boundary
            if (keystreamIdx == 0) {
                // Each new block comes from the current counter, which is then advanced for the
                // following block.
                chachaRounds(20 /*rounds*/, state, workingState, keystream);
                // Only word 12 is incremented, so with an 8-byte nonce a carry is never propagated
                // into word 13 and wrap is reported as overflow.
                state[12]++;
                // the block counter overflowed
                if (state[12] == 0)
                    throw new CryptoException3("The ChaCha counter overflow.");
            }
            
            // overwrite the byte, as keystream is xored for all bytes
            dataToEncryptOrDecrypt[i] = (byte) (dataToEncryptOrDecrypt[i] ^ keystream[keystreamIdx]);
        }
    
    }
}
