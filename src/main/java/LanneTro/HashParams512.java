package LanneTro;

/**
 * Fixed parameters: a 512-bit output, a 136-byte rate and 256 in rateBits2.
 */
public class HashParams512 extends ShakeDigest {

    public HashParams512() {
        outputBits = 512;
        rateBytes = 136;
        rateBits2 = 256;
    }
}
