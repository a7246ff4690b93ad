/*
 * XORs data in place, byte by byte, with an array of the same length that starts as zeros and is
 * passed through the stream's decode; applyXorStream only delegates to it.
 */
package LanneTro;

public class XorStreamHelper extends CipherSpec128
{
    static void xorWithStream(byte[] data, Rc4Cipher9 stream) {
        byte[] gammaBuffer = new byte[data.length];
        stream.decode(gammaBuffer);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ gammaBuffer[i]);
        }
    }
    
    static void applyXorStream(byte[] data, Rc4Cipher9 stream) {
        xorWithStream(data, stream);
    }
 }
