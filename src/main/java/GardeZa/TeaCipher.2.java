/*
 * XXTEA over a byte buffer: each method reads the buffer as big-endian 32-bit words, runs its
 * rounds on them and writes them back in place. loadKey turns 16 key bytes into the four key words
 * both methods use. encrypt runs the same rounds as decrypt backwards, last round first.
 */
package GardeZa;

/**
 * XXTEA transforms over whole big-endian word buffers.
 */
public class TeaCipher extends CipherUtilBase {
    
    /**
     * Each byte is masked after shifting so its sign does not spread: bytes 80 00 00 01 give
     * 0x80000001.
     */
    private static int readBigEndianInt(byte[] source, int offset) {
        return source[offset]<<24 & 0xFF000000  |
               source[offset+1]<<16 & 0x00FF0000 |
               source[offset+2]<<8 & 0x0000FF00  |
               source[offset+3] & 0x000000FF ;
    }
    
    private static void writeBigEndianInt(int v, byte[] dest, int offset) {
        dest[offset] = (byte)(v >>> 24);
        dest[offset+1] = (byte)(v >>> 16);
        dest[offset+2] = (byte)(v >>> 8);
        dest[offset+3] = (byte)v;
    }
    
    /**
     * rbcKey needs at least 16 bytes and key room for four words, read big-endian from offsets 0,
     * 4, 8 and 12.
     */
    static void loadKey(byte[] rbcKey, int[] key) {
        for (int i = 0; i< 4; i++) {
            key[i] = TeaCipher.readBigEndianInt(rbcKey, i*4);
        }
    }
    
    /**
     * Runs the XXTEA forward rounds over the whole buffer, in place.
     * @param baBuf - byte[] input and output
     * @param kwKey - encryption key
     */
    static void decrypt(byte[] baBuf, int[] kwKey) {
        // Only whole words are processed, so a 10-byte buffer gives d = 2 and its last two bytes
        // stay as they were. Rounds are 52/d + 6: 32 for two words, 12 for eight. Fewer than four
        // bytes makes d zero, and the division throws ArithmeticException.
        int   d = baBuf.length>>>2;
        int   n = 52/d + 6;
        int  dw, y;
        int  z = 0, sum = 0, ei, uv;
        final int DELTA = 0x9e3779b9;

        int[] intBuf = new int[d];
        for (int i=0; i<intBuf.length; i++) {
            intBuf[i] = TeaCipher.readBigEndianInt(baBuf, i*4);
        }
        dw  = d - 1;
        // y starts as the last word so the first word is mixed with its wrap-around neighbour; the
        // last word in turn uses word 0 as z.
        y = intBuf[dw];
        for (sum=0; n>0; n--) {
                sum += DELTA;
                uv   = (sum>>>2) & 3;
                for (ei=0; ei<dw; ei++) {
                        z = intBuf[ei + 1];
                        y = intBuf[ei] += ((y>>>5)^(z<<2)) + ((z>>>3)^(y<<4)) ^ (sum^z) + (kwKey[(ei^uv) & 3]^y);
                }
                z = intBuf[0];
                y = intBuf[dw] += ((y>>>5)^(z<<2)) + ((z>>>3)^(y<<4)) ^ (sum^z) + (kwKey[(ei^uv) & 3]^y);
        }
        
        for (ei=0; ei<d; ei++) {
            writeBigEndianInt(intBuf[ei], baBuf, ei*4);
        }
    }

    /**
     * Runs the XXTEA inverse rounds over the whole buffer, in place.
     * @param baBuf - byte[] input and output
     * @param kwKey - encryption key
     */
    static void encrypt(byte[] baBuf, int[] kwKey) {
        int   d = baBuf.length>>>2;
        int   n = 52/d + 6;
        int  sum, dw, y;
        int  z = 0, ei, uv;
        final int DELTA = 0x9e3779b9;

        int[] intBuf = new int[d];
        for (int i=0; i<intBuf.length; i++) {
            intBuf[i] = TeaCipher.readBigEndianInt(baBuf, i*4);
        }        
        dw      = d - 1;
        y   = intBuf[0];
        // sum starts at n times DELTA, wrapping in 32 bits, and loses one DELTA per round. DELTA
        // is odd, so sum reaches 0 after exactly n rounds and not before.
        sum = n*DELTA;
        for (;sum!=0;sum-=DELTA) {
                uv   = (sum>>>2) & 3;
                // Words are updated from last to first, the reverse of decrypt, and word 0 comes
                // last, using the last word and the key index for ei = 0.
                for (ei=dw; ei>0; ei--) {
                        z = intBuf[ei - 1];
                        y = intBuf[ei] -= ((z>>>5)^(y<<2)) + ((y>>>3)^(z<<4)) ^ (sum^y) + (kwKey[(ei^uv) & 3]^z);
                }
                z = intBuf[dw];
                y = intBuf[0] -= ((z>>>5)^(y<<2)) + ((y>>>3)^(z<<4)) ^ (sum^y) + (kwKey[(ei^uv) & 3]^z);
        }
        
        for (ei=0; ei<d; ei++) {
            writeBigEndianInt(intBuf[ei], baBuf, ei*4);
        }           
    }
}
